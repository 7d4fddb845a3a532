package com.qualavik.appframework.persistent

/** 데이터 직렬화를 지원하기 위한 인터페이스 */
interface Persistent {
	/** DataReader로부터 객체의 상태 정보를 복원한다.
	 * @param reader
	 * DataReader
	 * @throws Exception
	 *
	 * @see DataReader
	 */
	@Throws(Exception::class)
	abstract fun deserialize(reader: DataReader)

	/** 현재 객체의 내용을 DataWriter에 기록한다.
	 * @param writer
	 * DataWriter
	 * @throws Exception
	 *
	 * @see DataWriter
	 */
	@Throws(Exception::class)
	abstract fun serialize(writer: DataWriter)

}
