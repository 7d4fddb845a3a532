/*
 * Keeps the Problem objects in an in-memory map keyed by Problem.key and saves the whole map to a
 * file on each change. init must run first: it loads the map from the current file or, when the
 * older file exists, migrates it and writes the new file. The map is the one state the methods
 * share; the public changing methods are synchronized, and each calls writeProblems afterwards.
 */
package com.qualavik.mylittlepet.global

import android.os.Bundle
import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.persistent.PersistentBundle
import com.qualavik.appframework.persistent.PersistentMngr
import com.qualavik.appframework.util.FileUtil
import com.qualavik.mylittlepet.commands.WriteBundleCommand
import com.qualavik.mylittlepet.data.Problem

object ProblemManager {
    private var problemMap = HashMap<String, Problem>()

    fun init() {
        // The older file, written as a plain Bundle of Parcelables, takes priority; the newer file
        // is read only when it is absent.
        var fileName = getFilename(true)

        if (FileUtil.fileExists(fileName)) {
            val bundle: Bundle? = FileUtil.readBundleFromFile(Problem::class.java.classLoader!!, fileName)
            try {
                if (bundle != null) {
                    val data = bundle.getParcelableArray("problems")
                    if (data != null) {
                        for (parcelable in data) {
                            val problem = parcelable as Problem
                            // Entries with the same key overwrite one another, so the last one
                            // read wins.
                            problemMap[problem.key] = problem
                        }
                    }

                    // A blocking write puts the migrated data into the newer file before the old
                    // one is removed.
                    writeProblems(true)
                }
            } catch (t: Throwable) {
                // nothing.
            }

            // Runs whether or not reading succeeded, because every Throwable above is swallowed.
            FileUtil.deleteFileWthBackup(fileName)
        }
        else {
            fileName = getFilename(false)
            val bundle: PersistentBundle? = PersistentMngr.readFromFile(fileName)

            try {
                if (bundle != null) {
                    val data = bundle.getPersistentArray("problems")
                    if (data != null) {
                        for (i in data.indices) {
                            val problem = data[i] as Problem
                            problemMap[problem.key] = problem
                        }
                    }

                }
            } catch (t: Throwable) {
                // nothing.
            }
        }

    }

    @Synchronized
    fun getProblems(): Array<Problem>  {
        // Returns a new array, so callers can iterate it without holding the lock.
        return problemMap.values.toTypedArray()
    }

    @Synchronized
    fun writeProblem(problem: Problem) {
        problemMap[problem.key] = problem
        writeProblems(false)
    }

    @Synchronized
    fun removeProblem(key: String) {
        // Removing an unknown key does not rewrite the file.
        if (!problemMap.containsKey(key)) return

        problemMap.remove(key)
        writeProblems(false)
    }

    @Synchronized
    fun clearProblems() {
        problemMap.clear()
        writeProblems(false)
    }

    fun getFilename(isOld: Boolean): String {
        val context = AppInstance.context
        val dir = context.filesDir

        return dir.toString() + if (isOld) "/problem.dat" else "/problem2.dat"
    }

    /**
     * Serialises the entire map every time. With isSyncMode the file is written through
     * PersistentMngr before returning; otherwise the bundle goes to WriteBundleCommand. Any
     * failure is silently ignored.
     */
    fun writeProblems(isSyncMode: Boolean) {
        try {
            val bundle = PersistentBundle()
            bundle.putPersistentArray("problems", problemMap.values.toTypedArray())

            val fileName = getFilename(false)
            if (isSyncMode) PersistentMngr.writeToFile(fileName, bundle)
            else WriteBundleCommand(bundle, fileName).execute()
        }
        catch (t: Throwable) {
            // nothing.
        }
    }
}
