/*
 * Keeps the chat token state of the profile: server values (token date, ticket, general token
 * count, exchange counters, reward flag) alongside a local copy that the app adds to and spends
 * between server round trips. Server JSON comes in through loadFromJSON, which fills the server
 * fields and lets applyServerInfo decide whether the local count is replaced. Adding or spending
 * tokens changes only the local count, then saves and calls trySync. trySync sends the local count
 * to SyncTokenCount either at once or after a ten-minute reservation, and handleSyncTokenCommand
 * writes the reply back into both copies.
 */
package com.qualavik.mylittlepet.data.profile

import android.os.Bundle
import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.data.DataBroker
import com.qualavik.appframework.data.SimpleDataProvider
import com.qualavik.appframework.data.types.IntData
import com.qualavik.appframework.data.types.StringData
import com.qualavik.appframework.network.JSONCommand
import com.qualavik.appframework.pattern.Command
import com.qualavik.appframework.pattern.EventDispatcher
import com.qualavik.appframework.persistent.PersistentBundle
import com.qualavik.appframework.util.JSONUtil
import com.qualavik.appframework.util.StringUtil
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.chatbot.data.ChatbotRawData
import com.qualavik.mylittlepet.global.MyProfile
import com.qualavik.mylittlepet.receivers.HelloPetAlarmReceiver
import org.json.JSONObject
import kotlin.math.abs
import kotlin.math.max

/**
 * Myprofile의 Chat 정보
 */
class MPChat : MPDataBase() {
	/**
	 * The observable values are companion-level, so they are registered with DataBroker once when
	 * the class loads and are shared by every MPChat instance.
	 */
	companion object {
		/**
		 * 600000 ms, the delay used by reserveSync before a small change is sent.
		 */
		const val MIN_SYNC_TIME = 1000L * 60L * 10L // 10분

		private val dataProvider = SimpleDataProvider()
		private val remainGeneralToken = StringData("")
		private val remainGeneralToken2 = StringData("")
		private val maxExchange = IntData(0)
		private val unitExchange = IntData(100)
		private val curExchange = IntData(0)

		init {
			dataProvider.addData("REMAIN_GENERAL_TOKEN", remainGeneralToken)
			dataProvider.addData("REMAIN_GENERAL_TOKEN2", remainGeneralToken2)
			dataProvider.addData("MAX_EXCHANGE", maxExchange)
			dataProvider.addData("UNIT_EXCHANGE", unitExchange)
			dataProvider.addData("CUR_EXCHANGE", curExchange)
			DataBroker.addDataProvider(dataProvider)
		}
	}

	var chatVersion = ""
	var tokenDate = ""
	private var ticket = ""
	private var generalToken = 0
	private var exchangeTotal = 0
	private var exchangeLimit = 0
	private var exchangeUnit = 100
	private var onReward = false


	/**
	 * Local copies that the app changes between syncs; the fields above hold the last values the
	 * server reported.
	 */
	private var localToday = ""
	private var localTicket = ""
	private var localGeneral = 0
	private var localInitialized = false

	/**
	 * Non-null while a SyncTokenCount request is in flight, and trySync does nothing until it is
	 * cleared.
	 */
	private var syncCommand: Command? = null
	/**
	 * Deadline in epoch ms for a delayed sync, where 0 means none is reserved.
	 */
	private var reservedSyncTime = 0L

	/**
	 * 영구저장 처리
	 * @param bundle 영구저장용 번들
	 */
	override fun saveToBundle(bundle: PersistentBundle) {
		// Writes only version 0; loadFromBundle reads the field back without checking it.
		bundle.putShort("v", 0)
		bundle.putString("chatVersion", this.chatVersion)
		bundle.putString("ticket", this.ticket)
		bundle.putString("tokenDate", this.tokenDate)
		bundle.putInt("generalToken", this.generalToken)
		bundle.putInt("exchangeTotal", this.exchangeTotal)
		bundle.putInt("exchangeLimit", this.exchangeLimit)
		bundle.putInt("exchangeUnit", this.exchangeUnit)
		bundle.putBoolean("onReward", this.onReward)
		bundle.putString("localToday", this.localToday)
		bundle.putString("localTicket", this.localTicket)
		bundle.putInt("localGeneral", this.localGeneral)
		bundle.putBoolean("localInitialized", this.localInitialized)
	}
	override fun loadFromOldBundle(bundle: Bundle?) {}
	override fun loadFromBundle(bundle: PersistentBundle?) {
		// A null bundle resets everything to defaults, including the exchange unit of 100.
		if (bundle == null) {
			chatVersion = ""
			tokenDate = ""
			ticket = ""
			generalToken = 0
			exchangeTotal = 0
			exchangeLimit = 0
			exchangeUnit = 100
			onReward = false
			localToday = ""
			localTicket = ""
			localGeneral = 0
			localInitialized = false
			// The field is cleared before cancel so that nothing still sees a request in flight
			// afterward.
			if (syncCommand != null) {
				val command = this.syncCommand
				this.syncCommand = null
				command?.cancel()
			}
			reservedSyncTime = 0
			updateObservableData()
			return
		}
		bundle.getShort("v")
		// Each getter falls back to the current value, so keys missing from the file leave the
		// field unchanged.
		this.chatVersion = bundle.getString("chatVersion", this.chatVersion)
		this.ticket = bundle.getString("ticket", this.ticket)
		this.tokenDate = bundle.getString("tokenDate", this.tokenDate)
		this.generalToken = bundle.getInt("generalToken", this.generalToken)
		this.exchangeTotal = bundle.getInt("exchangeTotal", this.exchangeTotal)
		this.exchangeLimit = bundle.getInt("exchangeLimit", this.exchangeLimit)
		this.exchangeUnit = bundle.getInt("exchangeUnit", this.exchangeUnit)
		this.onReward = bundle.getBoolean("onReward", this.onReward)
		this.localToday = bundle.getString("localToday", this.localToday)
		this.localTicket = bundle.getString("localTicket", this.localTicket)
		this.localGeneral = bundle.getInt("localGeneral", this.localGeneral)
		this.localInitialized = bundle.getBoolean("localInitialized", this.localInitialized)

		updateObservableData()
	}


	override fun loadFromJSON(jsonData: JSONObject, init: Boolean) {
		// Only keys present in the JSON overwrite a field, so a partial packet keeps the other
		// server values.
		if (jsonData.has("chatVersion")) {
			chatVersion = JSONUtil.getJsonString(jsonData, "chatVersion", "") ?: ""
		}
		if (jsonData.has("ticket")) {
			ticket = JSONUtil.getJsonString(jsonData, "ticket", "") ?: ""
		}
		if (jsonData.has("tokenDate")) {
			tokenDate = JSONUtil.getJsonString(jsonData, "tokenDate", "") ?: ""
		}
		if (jsonData.has("generalToken")) {
			generalToken = JSONUtil.getJsonInt(jsonData, "generalToken", 0)
		}
		if (jsonData.has("exchangeTotal")) {
			exchangeTotal = JSONUtil.getJsonInt(jsonData, "exchangeTotal", 0)
		}
		if (jsonData.has("exchangeLimit")) {
			exchangeLimit = JSONUtil.getJsonInt(jsonData, "exchangeLimit", 0)
		}
		if (jsonData.has("exchangeUnit")) {
			exchangeUnit = JSONUtil.getJsonInt(jsonData, "exchangeUnit", 100)
		}
		if (jsonData.has("onReward")) {
			onReward = JSONUtil.getJsonBool(jsonData, "onReward", false)
		}

		applyServerInfo(init)
		updateObservableData()
		ChatbotRawData.tryReload()
	}

	val canExchange: Boolean
		get() = (canExchangeCount > 0)

	/**
	 * Remaining allowance capped at one unit, for example limit 500, total 350 and unit 100 give
	 * min(150, 100) = 100, and a total above the limit gives 0.
	 */
	val canExchangeCount: Int
		get() = max(exchangeLimit - exchangeTotal, 0).coerceAtMost(exchangeUnit)

	/**
	 * 일반채팅 1회 사용 가능 토큰이 있는가?
	 * @return true: 사용 가능, false: 사용 불가능
	 */
	fun canSendGeneralChat(): Boolean {
		return (this.localGeneral > 0)
	}

	/**
	 * 일반채팅 토큰 추가
	 * @param count 추가할 토큰 수
	 */
	fun addGeneralToken(count: Int) {
		// The count is not checked here, so the local total can drift from the server until
		// trySync sends it.
		this.localGeneral += count
		updateObservableData()
		saveToFile()
		EventDispatcher.dispatchEvent(25, null)
		trySync()
	}
	/**
	 * 일반채팅 토큰 사용
	 * 사용 가능하면 토큰 하나를 차감
	 */
	fun useGeneralChatToken() {
		// A no-op when the count is 0, so it never goes negative through this path.
		if (this.localGeneral <= 0) return
		this.localGeneral--
		updateObservableData()
		saveToFile()
		EventDispatcher.dispatchEvent(25, null)
		trySync()
	}

	/**
	 * Pushes the current values into the shared DataBroker data, so it must run after any change
	 * the UI should show.
	 */
	private fun updateObservableData() {
		remainGeneralToken.value = String.format("%s", StringUtil.getCommaNumber(localGeneral))
		remainGeneralToken2.value = String.format(AppInstance.getString(R.string.chatting_ticket2), StringUtil.getCommaNumber(localGeneral))
		maxExchange.setValue(exchangeLimit)
		unitExchange.setValue(exchangeUnit)
		curExchange.setValue(exchangeTotal)
	}

	/**
	 * 서버에서 수신한 정보 적용
	 */
	private fun applyServerInfo(init: Boolean) {
		// The stored date and ticket follow the server whenever they differ, but the local count
		// is replaced only on an init packet or on first use; a new tokenDate alone keeps the
		// spent local count.
		if (localInitialized == false || init || (tokenDate != localToday) || (ticket != localTicket)) {
			localToday = tokenDate
			localTicket = ticket
			if (init || localInitialized == false) {
				localGeneral = generalToken
				localInitialized = true
			}
		}
	}

	/**
	 * Sends the local state, with "0" in place of an empty date.
	 */
	fun initSyncCommand(command: JSONCommand) {
		command
			.param("tokenDate", if (this.localToday.isEmpty()) "0" else this.localToday)
			.param("generalToken", this.localGeneral.toString())
		return
	}

	/**
	 * 서버에 현재 정보 반영
	 * @param force 지연 갱신 대기 없이 바로 서버 접속 처리
	 */
	fun trySync(force:Boolean = false) {
		// Returns while a request is running, so calls made during a sync are dropped until the
		// reply arrives.
		if (MyProfile.hasAccount == false) return
		if (syncCommand != null) return

		val diff = abs(this.generalToken - this.localGeneral)
		// force does not bypass this check, so nothing is sent when both counts match and no
		// reward is pending.
		if (onReward == false &&  diff == 0) return
		// For example, server 3 and local 0 sync at once even though the difference is below 5.
		val bZeroReset = (this.localGeneral == 0) && (this.generalToken != 0)
		if (force || (diff >= 5 || bZeroReset || onReward)) {
		// 강제 요청이거나 변화가 5이상, 0이되었거나 리워드 받은경우 갱신 시도
		} else {
			// The first small change only reserves a sync, for example server 20 and local 18 give
			// diff 2 and wait ten minutes, while local 15 gives diff 5 and sends at once.
			if (reservedSyncTime == 0L ) {
			// 지연 갱신 대기 설정
				reserveSync()
				return
			} else {
				if (System.currentTimeMillis() >= reservedSyncTime) {
				// 지연 갱신 시간이 지났다.
				} else {
				// 아직 지연 갱신 시간이 남아있다.
					return
				}
			}
		}

		// Drops the alarm, but reservedSyncTime is reset only after a successful reply.
		cancelReserveSync()
		val command = JSONCommand(AppInstance.getAPIUrl("SyncTokenCount"))
		this.initSyncCommand(command)
		// The listener clears syncCommand before handling the reply so that trySync can run again
		// from the handler; exceptions from the handler are swallowed.
		this.syncCommand = command.listener {
				command: Command ->
			this.syncCommand = null
			try {
				this.handleSyncTokenCommand(command as JSONCommand)
			} catch(t: Throwable) {
			}
		}.execute()
	}

	fun handleSyncTokenCommand(command: JSONCommand) {
		// On failure a new ten-minute retry is reserved and listeners receive event 1022 with
		// false.
		if (command.isSucceeded == false) {
			EventDispatcher.dispatchEvent(1022, false)
			reserveSync()
			return
		}

		val body = command.getBody()

		// 웹 서버 에서 받은 내용 반영
		tokenDate = JSONUtil.getJsonString(body, "tokenDate", "") ?: ""
		generalToken = JSONUtil.getJsonInt(body, "generalToken", 0)
		ticket = JSONUtil.getJsonString(body, "ticket", "") ?: ""
		exchangeTotal = JSONUtil.getJsonInt(body, "exchangeTotal", this.exchangeTotal)
		onReward = false

		// 보정후 최종 요청한 내용으로 설정
		localToday = tokenDate
		localGeneral = generalToken
		localTicket = ticket

		reservedSyncTime = 0
		MyProfile.mpProfile.cookieCount = JSONUtil.getJsonInt(body, "cookie", MyProfile.mpProfile.cookieCount)
		saveToFile()
		trySync()

		updateObservableData()

		EventDispatcher.dispatchEvent(1022, true)
		EventDispatcher.dispatchEvent(25, null)
	}

	/**
	 * Stores the deadline and also schedules it with HelloPetAlarmReceiver.
	 */
	private fun reserveSync() {
		reservedSyncTime = System.currentTimeMillis() + MIN_SYNC_TIME
		HelloPetAlarmReceiver.reserveSync(reservedSyncTime)
	}

	private fun cancelReserveSync() {
		HelloPetAlarmReceiver.cancelSync()
	}

	/**
	 * Gives the file names MP_chat.dat for the old format and MP_chat2.dat for the new one.
	 */
	override val sectionKey: String
		get() = "chat"

}
