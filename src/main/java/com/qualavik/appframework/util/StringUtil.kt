/*
 * Gathers stateless string helpers in one singleton: lenient number parsing, comma-joined lists,
 * thousands grouping, Korean final-consonant checks, script detection, initial-consonant search
 * and a small CSV tokenizer. Several pieces lean on each other: the Int and String forms of
 * getCommaNumber widen to the Long one, applyLetterBottom combines isKoreanLocale with
 * hasLetterBottom, isPartialMatch tests each character through isRanged, and getLangCodesFromText
 * classifies characters with the script predicates. No field holds state, so calls may come in any
 * order.
 */
package com.qualavik.appframework.util

import android.widget.EditText
import java.util.Locale

object StringUtil {
    /**
     * Null, non-numeric or out-of-range input gives 0 instead of throwing; one parseFloat overload
     * takes its own fallback.
     */
    fun parseLong(value: String?): Long = value?.toLongOrNull() ?: 0L
    fun parseFloat(value: String?): Float = value?.toFloatOrNull() ?: 0f
    fun parseFloat(value: String?, defValue: Float): Float = value?.toFloatOrNull() ?: defValue
    fun parseInt(value: String?): Int = value?.toIntOrNull() ?: 0

    fun getCommaStringForArray(array: Array<String>?): String {
        if (array == null) {
            return ""
        }

        val buffer = StringBuffer()
        val count = array.size
        for (ii in 0 until count) {
            if (ii != 0) {
                buffer.append(',')
            }
            buffer.append(array[ii])
        }
        return buffer.toString()
    }

    /**
     * Null or "" gives an empty array, while "a,,b" keeps its empty middle element and gives three
     * items.
     */
    fun getStringArrayForCommaString(str: String?): Array<String> = if (str.isNullOrEmpty()) {
            arrayOf()
        } else {
            str.split(",").toTypedArray()
        }

    /**
     * Tells whether item is a whole comma-separated element at or after startIndex; after a
     * partial hit it recurses from just past the next comma. For "ab,a" and "a", the hit at 0 is
     * followed by 'b', so the search restarts at 3, where "a" ends the string and true is
     * returned.
     */
    fun containsString(strList: String, item: String, startIndex: Int): Boolean {
        val found = strList.indexOf(item, startIndex)
        if (found == -1) {
            return false
        }
        val endIndex = found + item.length
        val length = strList.length
        if (endIndex < length && strList[endIndex] != ',') {
            val nextComma = strList.indexOf(',', found)
            return nextComma != -1 && containsString(strList, item, nextComma + 1)
        }
        // A hit exactly at startIndex is taken as the start of an element, so startIndex is
        // expected to be 0 or just past a comma.
        return if (found > startIndex && strList[found - 1] != ',') {
            val nextComma = strList.indexOf(',', found)
            nextComma != -1 && containsString(strList, item, nextComma + 1)
        } else true
    }

    fun isEmpty(value: String?): Boolean = value.isNullOrEmpty()

    fun hasEmptyString(vararg strings: String?): Boolean {
        return strings.any { isEmpty(it) }
    }

    fun areEmptyStrings(vararg strings: String?): Boolean {
        return strings.all { isEmpty(it) }
    }

    /**
     * Peels off value % 1000 each pass and zero-pads every group but the leading one. For 1234567,
     * 567 and then 234 build ",234,567", and the final 1 gives "1,234,567"; 0 gives "0" and -1234
     * gives "-1,234".
     */
    fun getCommaNumber(value: Long): String {
        val isMinus = value < 0
        var curValue = if ( isMinus ) -value else value
        var retString = ""
        while(true) {
            val tmp = curValue % 1000
            curValue /= 1000
            if ( curValue > 0 ) {
                retString = String.format(Locale.getDefault(), ",%03d", tmp.toInt()) + retString
            } else {
                return if ( isMinus ) "-" + tmp + retString else tmp.toString() + retString
            }
        }
    }

    fun getCommaNumber(value: Int): String = getCommaNumber(value.toLong())

    /**
     * toInt throws NumberFormatException for text that is not a plain Int, including text that
     * already has commas.
     */
    fun getCommaNumber(numberStr: String): String = getCommaNumber(numberStr.toInt().toLong())

    fun getEditTextCommaNumber(edit: EditText, defaultValue: Int): Int {
        val text = edit.text.toString()
        return getStringCommaNumber(text, defaultValue)
    }

    /**
     * Strips every comma first, so "1,234" gives 1234; text toInt cannot parse, including values
     * beyond Int range, returns defaultValue.
     */
    fun getStringCommaNumber(value: String, defaultValue: Int): Int {
        val newText = value.replace(",", "")

        return try {
            newText.toInt()
        }
        catch(ignore: Throwable) {
            defaultValue
        }
    }

    /**
     * 받침이 있는 한글인지 확인..
     */
    fun hasLetterBottom(msg: String): Boolean {
        // Only the last character counts; an empty string gives false.
        val strLength = msg.count()
        if (strLength == 0) {
            return false
        }

        val lastChar = msg[strLength - 1].toInt()

        // 한글 체크
        if (lastChar !in 0xAC00..0xD7A3) {
            return false
        }

        // 받침 체크
        val bottom = (lastChar - 0xAC00) % (21 * 28) % 28
        // Inside the Hangul syllable block, a syllable's offset mod 28 is its final-consonant
        // index, with 0 meaning none: '가' (offset 0) gives false and '각' (offset 1) gives true.
        return bottom != 0
    }

    /**
     * Non-Hangul endings count as having no final consonant and get noBottomPostFix.
     */
    fun applyLetterBottom(msg: String, @Suppress("SameParameterValue") bottomPostFix: String, noBottomPostFix: String): String {
        // Outside a Korean locale msg is returned unchanged.
        if ( !isKoreanLocale() ) {
            return msg
        }
        return if (hasLetterBottom(msg)) {
            msg + bottomPostFix
        } else msg + noBottomPostFix
    }

    fun isKoreanLocale(): Boolean = Locale.getDefault().language == Locale.KOREAN.language

    /**
     * A null a matches only a null b.
     */
    fun isEqual(a: String?, b: String?): Boolean = a?.equals(b) ?: (b == null)

    /**
     * CSV text 를 전달받으면 csv tokenize 한다.
     */
    fun tokenizeCSVText(text: String): Array<Array<String>> {
        // utf-8 with bom 일 경우 첫글자가 invalid 문자열이 들어있음.
        val text = if ( text.isNotEmpty() && text[0] == '\uFEFF' ) {
            text.substring(1)
        } else {
            text
        }

        // retArray holds finished rows, curLineList the fields of the row being read, and curText
        // the unread rest, cut from the front after every field.
        val retArray = ArrayList<Array<String>>()
        var curLineList = ArrayList<String>()

        var curText: String = text

        // Example: a,"b,c" then a newline, then d, yields rows [a, b,c] and [d], keeping the
        // quoted comma inside its field.
        while( curText.isNotEmpty() ) {
            if (curText.startsWith("\"")) {
                var quoteEndPos = curText.indexOf("\"", 1)
                // Steps over each doubled "" so that an escaped quote does not end the field.
                while ( quoteEndPos != -1 && quoteEndPos + 1 < curText.length && curText[quoteEndPos + 1] == '"' ) {
                    quoteEndPos = curText.indexOf("\"", quoteEndPos + 2)
                }
                // An unterminated quote takes all remaining text, minus the opening quote, as the
                // last field.
                if ( quoteEndPos == -1 ) {
                    // fallback..
                    val subStr = curText.substring(1)
                    curLineList.add( subStr.replace( "\"\"", "\"" ).replace("\r", "") )
                    break
                } else {
                    val subStr = curText.substring(1, quoteEndPos)
                    // Every field drops \r, so CRLF line endings leave no carriage return, and
                    // doubled quotes collapse to one.
                    curLineList.add( subStr.replace( "\"\"", "\"" ).replace("\r", "") )

                    // Text between the closing quote and the next separator is skipped; whichever
                    // of comma or newline comes first decides whether the row goes on or ends.
                    when (val cc = curText.substring(quoteEndPos + 1)) {
                        // no more tokens..
                        "" -> break
                        // go to the next token..
                        else -> {
                            val firstCommaPos = cc.indexOf(',', 0)
                            val firstNewLinePos = cc.indexOf('\n', 0)
                            if ( firstCommaPos != -1 || firstNewLinePos != -1 ) {
                                when {
                                    ( firstCommaPos == -1 || firstNewLinePos == -1 ) -> {
                                        if ( firstCommaPos != -1 ) {
                                            curText = cc.substring(firstCommaPos + 1)
                                        } else {
                                            val tmp = cc.substring(firstNewLinePos + 1)

                                            retArray.add( curLineList.toTypedArray() )
                                            curLineList = ArrayList()

                                            curText = tmp
                                        }
                                    }

                                    firstNewLinePos < firstCommaPos -> {
                                        val tmp = cc.substring(firstNewLinePos + 1)

                                        retArray.add( curLineList.toTypedArray() )
                                        curLineList = ArrayList()

                                        curText = tmp
                                    }

                                    else -> curText = cc.substring(firstCommaPos + 1)
                                }
                            } else {
                                // the end of file.
                                break
                            }
                        }
                    }
                }
            } else {
                // An unquoted field ends at the earlier of the next comma or newline, and a
                // newline also closes the row.
                val firstCommaPos = curText.indexOf(',', 0)
                val firstNewLinePos = curText.indexOf('\n', 0)

                when {
                    (firstCommaPos != -1) -> {
                        when {
                            ( firstNewLinePos != -1 && firstNewLinePos < firstCommaPos ) -> {
                                val first = curText.substring( 0, firstNewLinePos )
                                curLineList.add( first.replace( "\"\"", "\"" ).replace("\r", "") )

                                val tmp = curText.substring( firstNewLinePos + 1 )
                                retArray.add( curLineList.toTypedArray() )
                                curLineList = ArrayList()

                                curText = tmp
                            }

                            else -> {
                                val first = curText.substring( 0, firstCommaPos )
                                curLineList.add( first.replace( "\"\"", "\"" ).replace("\r", "") )

                                val tmp = curText.substring( firstCommaPos + 1 )

                                curText = tmp
                            }
                        }
                    }

                    ( firstNewLinePos != -1 ) -> {
                        val first = curText.substring( 0, firstNewLinePos )
                        curLineList.add( first.replace( "\"\"", "\"" ).replace("\r", "") )

                        val tmp = curText.substring( firstNewLinePos + 1 )
                        retArray.add( curLineList.toTypedArray() )
                        curLineList = ArrayList()

                        curText = tmp
                    }

                    else -> {
                        // the end of file..
                        curLineList.add( curText.replace( "\"\"", "\"" ).replace("\r", "") )
                        break
                    }
                }
            }
        }

        // Adds the last row when the text has no final newline; a trailing newline leaves
        // curLineList empty, so no empty row is added.
        if ( curLineList.size > 0 )
            retArray.add( curLineList.toTypedArray() )

        return retArray.toTypedArray()
    }

    /**
     * Counts letters per script and returns their codes, most frequent first: "안녕하세요 ok" gives
     * [ko-KR, en-US] from counts 5 and 2. Non-letters are skipped, and each letter counts only for
     * the first predicate it matches.
     */
    fun getLangCodesFromText(text: String): ArrayList<String>
    {
        val langCodeList = HashMap<String, Int>()

        for ( ch in text )
        {
            val langCode = when {
                ch.isLetter() && isKorean(ch) -> "ko-KR"
                ch.isLetter() && isEnglish(ch) -> "en-US"
                ch.isLetter() && isJapanese(ch) -> "ja-jp"
                ch.isLetter() && isChineses(ch) -> "zh-CN"
                else -> continue
            }

            langCodeList[langCode] = ( langCodeList[langCode] ?: 0 ) + 1
        }

        val retList = ArrayList<String>()
        for ( key in langCodeList.keys ) {
            retList.add( key )
        }

        // sortWith is stable, so codes with equal counts keep HashMap iteration order, which is
        // not defined.
        retList.sortWith { a, b ->
            val av = langCodeList[a] ?: 0
            val bv = langCodeList[b] ?: 0

            when {
                av > bv -> -1
                bv > av -> 1
                else -> 0
            }
        }

        return retList
    }

    /**
     * 사용자가 입력한 글자가 text 에 연속적으로 완료된 경우..
     */
    fun isPartialMatch(text: String, key: String): Boolean
    {
        // Slides key over every start position and compares characters through isRanged: for "홍길동"
        // and "ㄱㄷ", position 1 matches '길' and '동'. A key longer than the text gives false, and an
        // empty key gives true.
        val length = key.count()
        val lastCount = text.count() - length

        if ( lastCount >= 0 )
        {
            for( ii in 0..lastCount ) {
                var count = 0
                while( count < length ) {
                    if ( !isRanged( text[ii + count], key[count] ) ) {
                        break
                    }
                    count++
                }
                if ( count == length ) {
                    return true
                }
            }
        }

        return false
    }

    /**
     * Latin keys match case-insensitively, though 'A'..'z' also spans the symbols between 'Z' and
     * 'a'. A consonant key matches syllables up to the next plain consonant's first one, so 'ㄱ'
     * also covers 'ㄲ' syllables, while 'ㅎ' accepts everything from '하' up.
     */
    fun isRanged(search: Char, key: Char): Boolean = when ( key ) {
        in 'A'..'z' -> search in 'A'..'z' && search.toLowerCase() == key.toLowerCase()
        'ㄱ' -> search in '가' until '나'
        'ㄲ' -> search in '까' until '나'
        'ㄴ' -> search in '나' until '다'
        'ㄷ' -> search in '다' until '라'
        'ㄸ' -> search in '따' until '라'
        'ㄹ' -> search in '라' until '마'
        'ㅁ' -> search in '마' until '바'
        'ㅂ' -> search in '바' until '사'
        'ㅃ' -> search in '빠' until '사'
        'ㅅ' -> search in '사' until '아'
        'ㅆ' -> search in '싸' until '아'
        'ㅇ' -> search in '아' until '자'
        'ㅈ' -> search in '자' until '차'
        'ㅉ' -> search in '짜' until '차'
        'ㅊ' -> search in '차' until '카'
        'ㅋ' -> search in '카' until '타'
        'ㅌ' -> search in '타' until '파'
        'ㅍ' -> search in '파' until '하'
        'ㅎ' -> search >= '하'
        else -> search == key
    }

    /**
     * Two nulls are identical references and return true at the first check.
     */
    fun isEqualString(s1: String?, s2: String?): Boolean
    {
        if ( s1 === s2 ) {
            return true
        }

        return if (s1 != null) {
            s1 == s2
        } else if ( s2 != null ){
            s2 == s1
        } else {
            false
        }
    }

    /**
     * Keeps only precomposed Hangul syllables, so "a가1나" gives "가나".
     */
    fun extractLocalString(str: String): String {
        val retString = StringBuffer()
        val count = str.count()

        for (ii in 0 until count) {
            val ch = str[ii]
            if ( ch in '가'..'힣' ) {
                retString.append( ch )
            }
        }

        return retString.toString()
    }

    /**
     * The ranges are the Unicode CJK ideograph blocks, the kana blocks and, for isKorean, Hangul
     * syllables and jamo.
     */
    fun isChineses(c: Char): Boolean = (c in '\u3400'..'\u4DBF' || c in '\u4E00'..'\u9FFF' || c in '\uF900'..'\uFAFF')
    fun isEnglish(c: Char): Boolean = (c in 'a'..'z' || c in 'A'..'Z')
    fun isJapanese(c: Char): Boolean = (c in '\u3040'..'\u309F' || c in '\u30A0'..'\u30FF' || c in '\uFF66'..'\uFF9F')
    fun isKorean(c: Char): Boolean = (c in '\uAC00'..'\uD7A3' || c in '\u1100'..'\u1159' || c in '\u1161'..'\u11A2' || c in '\u11A8'..'\u11F9' || c in '\u3131'..'\u318E')
}
