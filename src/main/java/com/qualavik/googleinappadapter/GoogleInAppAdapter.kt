/*
 * Wraps the Play Billing client behind InAppAdapter, keeping a product-details cache shared by all
 * instances, a list of the user's owned purchases, and one pending request at a time. Each public
 * request stores its listener and parameters in fields, then execInAppTask records the task in
 * currentInAppTask and either runs it or first starts a connection, whose setup callback re-runs
 * the stored task. Billing callbacks go through runOnMainThread before they touch adapter state.
 * Results reach the caller through fireInAppResult, which clears the stored listener before
 * calling it. New purchases arrive separately in purchasesUpdatedListener after launchBillingFlow.
 */
package com.qualavik.googleinappadapter

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.billing.InAppAdapter
import com.qualavik.appframework.billing.InAppRequestResultListener
import com.qualavik.appframework.billing.MyPurchase
import com.qualavik.appframework.pattern.DelayCommand
import com.qualavik.appframework.pattern.OnCommandCompletedListener
import com.qualavik.appframework.util.Logger
import com.qualavik.appframework.util.StringUtil

/**
 * 인앱 과금 Adapter
 */
class GoogleInAppAdapter : InAppAdapter {
	// 인앱 정보
	companion object {
		/**
		 * Lives in the companion object, so every adapter instance shares it. Keyed by productId
		 * and filled by requestProductDetails and queryInventoryItems; a repeated query overwrites
		 * the entry, and the shown code never removes entries.
		 */
		private val inventory = hashMapOf<String, ProductDetails>()

		/**
		 * Returns null for any product that was never queried or whose query returned nothing.
		 */
		fun findInventory(productId: String): ProductDetails? {
			return inventory[productId]
		}

		/**
		 * inventory 조회하여 가격 텍스트 추출
		 */
		fun getInventoryPrice(productId:String): String {
			// Returns an empty string rather than null when the product or its offer is missing.
			// INAPP products use the one-time offer price; every other type goes through
			// getPricingPhase.
			val item = inventory[productId] ?: return ""

			if(item.productType == BillingClient.ProductType.INAPP) {
				val offerDetail = item.oneTimePurchaseOfferDetails ?: return ""
				return offerDetail.formattedPrice
			}
			else {
				val price = getPricingPhase(item) ?: return ""
				return price.formattedPrice
			}
		}

		/**
		 * Picks the subscription offer whose cheapest pricing phase has the lowest micros,
		 * skipping offers without phases. Example: offer A with phases 0 and 9_990_000 against
		 * offer B with one phase of 4_990_000 gives A, because its minimum is 0. The strict <
		 * keeps the first of equal offers. Only launchBilling uses it, to choose the offer token.
		 */
		private fun getLeastPriceOfferDetails(productDetails: ProductDetails?): ProductDetails.SubscriptionOfferDetails? {
			productDetails ?: return null
			val offerDetailList = productDetails.subscriptionOfferDetails
			if( offerDetailList.isNullOrEmpty() ) return null

			var result: ProductDetails.SubscriptionOfferDetails? = null
			var minPrice = Long.MAX_VALUE
			for(offerDetails in offerDetailList) {
				val price = getLeastPricingPhase(offerDetails)
				if(price == null) continue
				if(price.priceAmountMicros < minPrice) {
					minPrice = price.priceAmountMicros
					result = offerDetails
				}
			}
			return result
		}

		/**
		 * Returns the phase with the smallest priceAmountMicros, keeping the first when several
		 * are equal; null when the offer has no phases.
		 */
		private fun getLeastPricingPhase(offerDetails: ProductDetails.SubscriptionOfferDetails): ProductDetails.PricingPhase? {
			val pricingPhases = offerDetails.pricingPhases ?: return null
			val pricingPhaseList = pricingPhases.pricingPhaseList
			if(pricingPhaseList.isEmpty()) return null

			var minPrice = Long.MAX_VALUE
			var result: ProductDetails.PricingPhase? = null
			for(price in pricingPhaseList) {
				if(price.priceAmountMicros < minPrice) {
					minPrice = price.priceAmountMicros
					result = price
				}
			}
			return result
		}

		/**
		 * Returns the first offer whose offerId is empty by StringUtil.isEmpty, which in Play
		 * Billing is the base-plan offer. Returns null when every offer carries an offerId.
		 */
		private fun getOrgPriceOfferDetails(productDetails: ProductDetails?): ProductDetails.SubscriptionOfferDetails? {
			productDetails ?: return null
			val offerDetailList = productDetails.subscriptionOfferDetails

			if(offerDetailList.isNullOrEmpty()) return null

			// 먼저 offerId가 없는 항목을 가져옴
			for(offerDetails in offerDetailList) {
				if(StringUtil.isEmpty(offerDetails.offerId)) { return offerDetails }
			}
			return null
		}

		/**
		 * The first phase of that offer is taken as its price; null when it has no phases.
		 */
		private fun getOrgPricingPhase(offerDetails: ProductDetails.SubscriptionOfferDetails): ProductDetails.PricingPhase? {
			val pricingPhases = offerDetails.pricingPhases
			val pricingPhaseList = pricingPhases.pricingPhaseList
			if( pricingPhaseList.isEmpty() ) return null
			return pricingPhaseList[0]
		}

		/**
		 * The displayed subscription price therefore comes from the first phase of the offer
		 * without an offerId, while launchBilling uses the cheapest offer's token.
		 */
		private fun getPricingPhase(productDetails: ProductDetails?):ProductDetails.PricingPhase? {
			val offerDetails = getOrgPriceOfferDetails(productDetails)
			if( offerDetails == null ) return null
			return getOrgPricingPhase(offerDetails)
		}
	}

	// 내 구매목록
	private val _myPurchases = arrayListOf<MyPurchase>()
	/**
	 * Returns the backing list itself, so callers see later changes, and the indexes they read are
	 * the ones consumePurchase and acknowledgePurchase expect.
	 */
	override val myPurchases: List<MyPurchase>
		get() = _myPurchases

	/**
	 * Receives results of launchBillingFlow. On OK, PURCHASED items are appended without checking
	 * for an existing token, and any other state removes entries with the same token.
	 */
	private var purchasesUpdatedListener: PurchasesUpdatedListener = PurchasesUpdatedListener { billingResult, purchases ->
		// 과금 결과 발생
		val listener = inAppListener
		// A null listener means the result was already fired, so the callback is dropped and the
		// list is left unchanged.
		if( listener == null ) {
			// 이미 처리 완료된 이전 상태 호출일 수 있으므로 이 경우에는 결과를 무시한다.
			if( Logger.canLog ) Logger.writeLog(Logger.TAG_IAB, "Ignore purchase result")
			return@PurchasesUpdatedListener
		}

		if( billingResult.responseCode == BillingClient.BillingResponseCode.OK ) {
			if( purchases != null ) {
				for(p in purchases ) {
					if( p.purchaseState == Purchase.PurchaseState.PURCHASED ) {
						_myPurchases.add(MyGooglePurchase(p))
						if( Logger.canLog ) Logger.writeLog(Logger.TAG_IAB, "My Purchase Added : ${p.products[0]}")
					}
					else {
						_myPurchases.removeAll { c -> c.purchaseToken == p.purchaseToken }
						if( Logger.canLog ) Logger.writeLog(Logger.TAG_IAB, "My Purchase State Changed : ${p.products[0]} -> ${p.purchaseState}")
					}
				}
				// Success fires only if the list is non-empty after the update. An OK with a null
				// purchase list, or one that leaves the list empty, fires nothing, so the listener
				// stays stored.
				if( _myPurchases.isNotEmpty() ) {
					fireInAppResult(true)
				}
			}
		}
		else {
			// Every non-OK code, including a user cancel, reports failure.
			fireInAppResult(false)
		}
	}

	// Adapter 인스턴스
	private var billingClient: BillingClient = BillingClient.newBuilder(AppInstance.context!!).setListener(
		purchasesUpdatedListener).enablePendingPurchases().build()

	// 현재 작업 상태 : 인앱 과금은 대부분 비동기로 처리하되, 동시 다발로 여러개의 요청이 날아오는 상황을 SDK에서 처리할 수 없으므로 여기서 현재 작업 내용을 확인하여
	// 요청을 순차적으로 처리하기 위함
	private var currentInAppTask:InAppTask = InAppTask.None

	// MyPurchase 정보 로딩이 되었는지 여부
	private var hasMyPurchaseInfo = false

	// MySubscription 정보 로딩이 되었는지 여부
	private var hasMySubscriptionInfo = false

	// 요청 결과 Callback
	private var inAppListener: InAppRequestResultListener? = null

	// 연결 여부
	private var isServiceConnected = false

	/**
	 * Holds the ids of the last inventory query so doQueryInventory can still run after a deferred
	 * connection.
	 */
	private var queryInventoryInfo: QueryInventoryInfo? = null

	/**
	 * Set by acknowledgePurchase and read by doAcknowledge once the service is connected.
	 */
	private var acknowledgingPurchase:MyPurchase? = null

	/**
	 * Holds the purchase taken out of the list while its consume runs. It is put back on failure
	 * and cleared after the result fires.
	 */
	private var consumingPurchase:MyPurchase? = null

	//--------------------------------------------------------------------------------------------------------------------
	// 어댑터 초기화
	//--------------------------------------------------------------------------------------------------------------------
	override fun initAdapter(context: Context, appKey: String, listener: InAppRequestResultListener?) {
		if( Logger.canLog ) Logger.writeLog(Logger.TAG_IAB, "initAdapter")
		// When already connected, the call returns before storing the new listener, so that
		// listener is never called.
		if( isServiceConnected ) {
			// 이미 성공하였으면 패스
			return
		}

		this.inAppListener = listener
		// Init loads INAPP purchases, then SUBS purchases, re-entering execInAppTask after each
		// step, and then fires success.
		execInAppTask(InAppTask.Init)
	}

	private fun connectBillingService() {
		if( Logger.canLog ) Logger.writeLog(Logger.TAG_IAB, "connectBillingService")
		// Both callbacks go through runOnMainThread, so the flag checks run alongside the other
		// state updates.
		billingClient.startConnection(object : BillingClientStateListener {

			override fun onBillingServiceDisconnected() {
				// Try to restart the connection on the next request to
				// Google Play by calling the startConnection() method.
				runOnMainThread {
					// Returns early while the connected flag is set, so failure is reported only
					// when setup never completed.
					if( isServiceConnected ) {
						// 이미 완료된 경우 여기로 오면 안됨
						return@runOnMainThread
					}

					isServiceConnected = false
					if( Logger.canLog ) Logger.writeLog(Logger.TAG_IAB, "onBillingServiceDisconnected")
					fireInAppResult(false)
				}
			}

			override fun onBillingSetupFinished(billingResult: BillingResult) {
				runOnMainThread {
					// Guards against a second setup callback re-running the stored task.
					if( isServiceConnected ) {
						// 이미 완료된 경우 여기로 오면 안됨
						return@runOnMainThread
					}
					// The flag is set before the response code is checked. On OK, the task saved
					// by whichever request started the connection resumes.
					isServiceConnected = true
					if( Logger.canLog ) Logger.writeLog(Logger.TAG_IAB, "onBillingSetupFinished")

					if (billingResult.responseCode ==  BillingClient.BillingResponseCode.OK) {
						execInAppTask(currentInAppTask)
					}
					else {
						// fail to connect Google Play service
						fireInAppResult(false)
					}
				}
			}
		})
	}

	/**
	 * Storing the task first lets the connection and Init callbacks resume it with
	 * execInAppTask(currentInAppTask). Example for Init with both flags false: requestMyPurchase,
	 * whose callback sets hasMyPurchaseInfo and re-enters; then requestMySubscribe sets
	 * hasMySubscriptionInfo and re-enters; then success fires. None does nothing.
	 */
	private fun execInAppTask(task: InAppTask) {
		currentInAppTask = task
		if( Logger.canLog ) Logger.writeLog(Logger.TAG_IAB, "execInAppTask : $task")
		if( isServiceConnected ) {
			when(task) {
				InAppTask.Init -> {
					if( !hasMyPurchaseInfo ) requestMyPurchase()
					else if( !hasMySubscriptionInfo ) requestMySubscribe()
					else {
						// complete
						fireInAppResult(true)
					}
				}
				InAppTask.QueryInventory -> {
					doQueryInventory()
				}
				InAppTask.Purchase -> {
					doPurchase()
				}
				InAppTask.Consume -> {
					doConsume()
				}
				InAppTask.Acknowledge -> {
					doAcknowledge()
				}
				else -> {}
			}
		}
		else if( !isServiceConnected ) {
			// Only the connection starts here; the stored task runs from onBillingSetupFinished.
			connectBillingService()
		}
	}

	/**
	 * 인앱 처리 성공 여부를 넘긴다.
	 * 내부에서만 사용, 외부에서는 사용치 않음
	 *
	 * @param isSucceeded 성공 여부
	 */
	private fun fireInAppResult(isSucceeded:Boolean) {
		if( Logger.canLog ) Logger.writeLog(Logger.TAG_IAB, "fireInAppResult : $isSucceeded")
		// The field is cleared before the call, so a listener that starts a new request from its
		// callback keeps the listener it just set.
		val l = inAppListener
		if( l != null ) {
			inAppListener = null
			l.onInAppRequestResult(this, isSucceeded)
		}
	}

	private fun runOnMainThread(data:Any? = null, listener:OnCommandCompletedListener? = null) {
		// Defers the listener through DelayCommand with zero delay. Callers pass the billing
		// callback body here instead of running it inline.
		DelayCommand(0L).data(data).listener(listener).execute()
	}

	/**
	 * 내 구매 목록 요청
	 */
	private fun requestMyPurchase() {
		if( Logger.canLog ) Logger.writeLog(Logger.TAG_IAB, "requestMyPurchase")
		val params = QueryPurchasesParams.newBuilder()
			.setProductType(BillingClient.ProductType.INAPP)
			.build()
		// hasMyPurchaseInfo is set whatever the result, so Init cannot loop on a failing INAPP
		// query. On OK, the list is cleared first, which also drops any earlier subscription
		// entries, and non-PURCHASED items such as pending ones are skipped.
		billingClient.queryPurchasesAsync(params) { billingResult, purchases ->
			runOnMainThread {
				// 요청 성공 여부와 상관없이 요청 완료된것으로 판단
				hasMyPurchaseInfo = true
				if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
					if( Logger.canLog ) Logger.writeLog(Logger.TAG_IAB, "requestMyPurchase Success")
					_myPurchases.clear()
					for (p in purchases) {
						if (p.purchaseState == Purchase.PurchaseState.PURCHASED) {
							_myPurchases.add(MyGooglePurchase(p))
							if( Logger.canLog ) Logger.writeLog(Logger.TAG_IAB, "requestMyPurchase My Purchase : ${p.products[0]}")
						}
					}
				}
				else {
					// 여기서는 실패시 바로 결과 Return하지 않는다.
				}
				// 결과를 받으면 다음 작업 수행
				execInAppTask(currentInAppTask)
			}
		}
	}

	/**
	 * 내 구독 목록 요청
	 */
	private fun requestMySubscribe() {
		if( Logger.canLog ) Logger.writeLog(Logger.TAG_IAB, "requestMySubscribe")
		val params = QueryPurchasesParams.newBuilder()
			.setProductType(BillingClient.ProductType.SUBS)
			.build()
		// On failure, this fires false and leaves hasMySubscriptionInfo unset, so the next Init
		// retries only this query. Entries are appended without clearing, so subscriptions follow
		// the INAPP purchases in index order.
		billingClient.queryPurchasesAsync(params) { billingResult, purchases ->
			runOnMainThread(purchases) { command ->
				if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
					if( Logger.canLog ) Logger.writeLog(Logger.TAG_IAB, "requestMySubscribe Success")
					for (p in purchases) {
						if (p.purchaseState == Purchase.PurchaseState.PURCHASED) {
							_myPurchases.add(MyGooglePurchase(p))
							if( Logger.canLog ) Logger.writeLog(Logger.TAG_IAB, "requestMySubscribe My Purchase : ${p.products[0]}")
						}
					}
					hasMySubscriptionInfo = true
					// 결과를 받으면 다음 작업 수행
					execInAppTask(currentInAppTask)
				}
				else {
					fireInAppResult(false)
				}
			}
		}
	}

	override fun closeAdapter() {
		if( Logger.canLog ) Logger.writeLog(Logger.TAG_IAB, "closeAdapter")
		// The flag is cleared before endConnection, so a later request reconnects. The inventory
		// cache and both loaded flags stay unchanged.
		if( isServiceConnected ) {
			isServiceConnected = false
			try {
				billingClient.endConnection()
			}
			catch(t:Throwable) {
				t.printStackTrace()
			}
		}
		_myPurchases.clear()
	}

	//--------------------------------------------------------------------------------------------------------------------
	// 구입/소비/복원 정보 처리
	//--------------------------------------------------------------------------------------------------------------------

	/**
	 * 구입 정보 확인
	 * @param productId 조회할 상품 productId
	 * @return 구입여부 반환
	 */
	override fun hasPurchase(productId: String): Boolean {
		// Any owned entry counts, whether or not it is acknowledged.
		for (myPurchase in _myPurchases) {
			if (productId == myPurchase.productId) {
				return true
			}
		}
		return false
	}

	/**
	 * 구입 정보 확인 - 여러개의 productIds 중 하나라도 구입되었는지 확인
	 *
	 * @param productIds 조회할 상품 productId 목록
	 * @return 구입여부 반환
	 */
	override fun hasPurchase(productIds: Array<String>): Boolean {
		// Stops at the first owned id; an empty array gives false.
		for (productId in productIds) {
			if( hasPurchase(productId) ) return true
		}
		return false
	}

	/**
	 * 구입일 정보를 반환
	 *
	 * @param productId 인앱 상품 ID
	 * @return 구입일 정보
	 */
	override fun getPurchaseDate(productId:String): Long {
		// Returns the purchaseTime of the first matching entry, or 0L when the product is not
		// owned.
		for (myPurchase in _myPurchases) {
			if (productId == myPurchase.productId) {
				return myPurchase.purchaseTime
			}
		}
		return 0L
	}

	/**
	 * 구입한 item의 index를 반환
	 *
	 * @param productId 인앱 상품 ID
	 * @return 구입한 상품 인덱스. 0부터 시작. -1인 경우 구입하지 않음.
	 */
	override fun getIndexOfPurchase(productId: String): Int {
		// Scans a copy of the list; the index is a position in myPurchases. Example: with [A, B],
		// B gives 1.
		val purchases = ArrayList(myPurchases)
		for(i in 0 until purchases.size) {
			val p = purchases[i]
			if( productId == p.productId ) return i
		}
		return -1
	}

	/**
	 * Used by reloadMySubscribe to find a stale entry with the same token.
	 */
	private fun findPurchase(purchaseToken: String): MyPurchase? {
		for(p in _myPurchases) {
			if( purchaseToken == p.purchaseToken ) return p
		}
		return null
	}

	//--------------------------------------------------------------------------------------------------------------------
	// 구입 상품 로딩(결제가가 이미 로딩되어 있으므로 로컬 데이터에서 반환, 로컬 데이터가 없으면 강제 로딩 요청)
	//--------------------------------------------------------------------------------------------------------------------
	/**
	 * 상품 구입 요청. 결과는 listener로 전달됨.
	 *
	 * @param productId 인앱 상품 ID
	 */
	override fun requestPurchase(activity:Activity, productId: String, appData: String?, listener: InAppRequestResultListener) {
		if( Logger.canLog ) Logger.writeLog(Logger.TAG_IAB, "requestPurchase : $productId, ${appData ?: "no data"}")
		// The INAPP type decides which type requestProductDetails asks for if the details are not
		// cached.
		currentPurchaseInfo = PurchaseInfo(productId, BillingClient.ProductType.INAPP, activity, appData)

		this.inAppListener = listener
		execInAppTask(InAppTask.Purchase)
	}

	/**
	 * Holds only the latest purchase request; a second request overwrites it before the first
	 * completes.
	 */
	private var currentPurchaseInfo: PurchaseInfo? = null

	private fun doPurchase() {
		if( Logger.canLog ) Logger.writeLog(Logger.TAG_IAB, "doPurchase")
		// Returns silently when no request is stored.
		val purchaseInfo = currentPurchaseInfo ?: return
		// 저장된 결제 정보가 없으면 결제가격 정보를 먼저 받아야 함.
		val ppVal = inventory[purchaseInfo.productId]
		if( ppVal == null ) {
			// 결제 가격 정보 확인
			if( Logger.canLog ) Logger.writeLog(Logger.TAG_IAB, "doPurchase : ${purchaseInfo.productId}")
			// This callback is separate from inAppListener, so fireInAppResult still reaches the
			// caller's listener.
			requestProductDetails(listOf(purchaseInfo.productId), purchaseInfo.productType) { _, isSucceeded ->
				if( !isSucceeded ) {
					fireInAppResult(false)
				}
				else {
					val pd = inventory[purchaseInfo.productId]
					if( pd == null ) {
						// 정보를 정상적으로 수신하지 못한 경우
						fireInAppResult(false)
					}
					else {
						launchBilling(pd, purchaseInfo)
					}
				}
			}
		}
		else {
			launchBilling(ppVal, purchaseInfo)
		}
	}

	private fun launchBilling(pd:ProductDetails, purchaseInfo:PurchaseInfo) {
		if( Logger.canLog ) Logger.writeLog(Logger.TAG_IAB, "launchBillingFlow")
		// If building the product params throws, this list stays empty and launchBillingFlow is
		// still called with it.
		val productDetailsParamsList = arrayListOf<BillingFlowParams.ProductDetailsParams>()
		try {
			val builder = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(pd)
			if (pd.productType == BillingClient.ProductType.SUBS) {
				// 구독형태면 sub offer의 offerToken을 추가해줌
				getLeastPriceOfferDetails(pd)?.run {
					builder.setOfferToken(offerToken)
				}
			}
			productDetailsParamsList.add(builder.build())
		} catch (t: Throwable) {
			t.printStackTrace()
		}
		// 구매 플로우 시작
		val builder = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList)
		val appData = purchaseInfo.appData
		// Only a non-empty appData is passed to the builder's account-id setter.
		if( !appData.isNullOrEmpty() ) {
			builder.setObfuscatedAccountId(appData)
		}

		// The purchase outcome arrives in purchasesUpdatedListener, not here.
		billingClient.launchBillingFlow(purchaseInfo.activity, builder.build())
	}

	/**
	 * Adds one product entry per id, all with the same type.
	 */
	private fun requestProductDetails(productIds: List<String>, productType:String, listener: InAppRequestResultListener?) {
		if( Logger.canLog ) Logger.writeLog(Logger.TAG_IAB, "requestProductDetails")
		val list = arrayListOf<QueryProductDetailsParams.Product>()
		for(productId in productIds) {
			val product = QueryProductDetailsParams.Product.newBuilder()
				.setProductId(productId)
				.setProductType(productType)
				.build()
			list.add(product)
		}
		val params = QueryProductDetailsParams.newBuilder().setProductList(list).build()
		billingClient.queryProductDetailsAsync(params) { billingResult, detailsList ->
			runOnMainThread {
				// 성공여부를 직접 판단하기 위해 responseCode를 확인하지 않고 detailsList의 데이터 유무를 확인
				val isSucceeded = detailsList.isNotEmpty()
				if( isSucceeded ) {
					for (d in detailsList) {
						val productId = d.productId
						inventory[productId] = d
					}
				}
				listener?.onInAppRequestResult(this, isSucceeded)
			}
		}
	}

	//--------------------------------------------------------------------------------------------------------------------
	// 구독형태 상품 구입 처리
	//--------------------------------------------------------------------------------------------------------------------
	/**
	 * 구독 상품 구입 요청. 결과는 listener로 전달됨.
	 *
	 * @param productId 구독 상품 ID
	 */
	override fun requestSubscription(activity:Activity, productId: String, appData: String?, listener: InAppRequestResultListener) {
		if( Logger.canLog ) Logger.writeLog(Logger.TAG_IAB, "requestSubscription : $productId, ${appData ?: "no data"}")
		// Calls doPurchase directly rather than through execInAppTask, so currentInAppTask is
		// unchanged and this method starts no connection.
		currentPurchaseInfo = PurchaseInfo(productId, BillingClient.ProductType.SUBS, activity, appData)
		this.inAppListener = listener
		doPurchase()
	}


	//--------------------------------------------------------------------------------------------------------------------
	// 소모형 상품 처리
	// - 소모된 상품은 내 구입목록에서 제외됨.
	// - responseCode에 따라 비동기 소모/승인 처리
	//--------------------------------------------------------------------------------------------------------------------
	/**
	 * 소모형 상품 소비시
	 *
	 * @param purchaseIndex 소모성 상품의 구매목록 인덱스
	 */
	override fun consumePurchase(purchaseIndex:Int, listener: InAppRequestResultListener) {
		if( Logger.canLog ) Logger.writeLog(Logger.TAG_IAB, "consumePurchase")
		this.inAppListener = listener
		// An index out of range throws here after inAppListener has already been replaced. The
		// purchase is removed eagerly, so hasPurchase reports false while the consume runs.
		val purchase = myPurchases[purchaseIndex]
		consumingPurchase = purchase
		_myPurchases.remove(purchase)
		execInAppTask(InAppTask.Consume)
	}

	private fun doConsume() {
		if( Logger.canLog ) Logger.writeLog(Logger.TAG_IAB, "doConsume")
		val purchase = consumingPurchase ?: return

		val params = ConsumeParams.newBuilder()
			.setPurchaseToken(purchase.purchaseToken)
			.build()
		billingClient.consumeAsync(params) { billingResult, _ ->
			runOnMainThread {
				val isSucceeded = billingResult.responseCode ==  BillingClient.BillingResponseCode.OK
				if (isSucceeded) {
					// 성공시
				}
				else {
					// 실패시에는 소모하지 않으므로 아이템을 다시 복원해줌
					if( consumingPurchase != null ) {
						// 소모 실패 처리
						if( Logger.canLog ) Logger.writeLog(Logger.TAG_IAB, "consume failed: $billingResult")
						// The restored purchase is appended at the end, so its index may differ
						// from the one the caller passed.
						_myPurchases.add(consumingPurchase!!)
					}
				}

				fireInAppResult(isSucceeded)
				// Cleared after firing, so a consume started from the listener's callback has its
				// purchase wiped here.
				consumingPurchase = null
			}
		}
	}

	/**
	 * acknowledge
	 *
	 * @param purchaseIndex 구매목록 인덱스
	 */
	override fun acknowledgePurchase(purchaseIndex:Int, listener: InAppRequestResultListener) {
		if( Logger.canLog ) Logger.writeLog(Logger.TAG_IAB, "acknowledgePurchase")
		this.inAppListener = listener
		// Unlike consume, this keeps the purchase in the list; an index out of range throws.
		this.acknowledgingPurchase = myPurchases[purchaseIndex]
		execInAppTask(InAppTask.Acknowledge)
	}

	private fun doAcknowledge() {
		if( Logger.canLog ) Logger.writeLog(Logger.TAG_IAB, "doAcknowledge")
		val purchase = acknowledgingPurchase ?: return
		// A purchase that needs no acknowledgement reports success without any billing call.
		if (!purchase.needAcknowledge) {
			// 이미 acknowledge한 구매이면 바로 성공 결과를 반환
			runOnMainThread {
				fireInAppResult(true)
			}
		} else {
			val params = AcknowledgePurchaseParams.newBuilder()
				.setPurchaseToken(purchase.purchaseToken)
				.build()
			billingClient.acknowledgePurchase(params) { billingResult ->
				runOnMainThread {
					if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
						fireInAppResult(false)
					}
					else {
						// After a successful acknowledge, subscriptions are reloaded so the
						// entries reflect the new state; the result fires from reloadMySubscribe.
						reloadMySubscribe()
					}
				}
			}
		}
	}

	private fun reloadMySubscribe() {
		if( Logger.canLog ) Logger.writeLog(Logger.TAG_IAB, "reloadMySubscribe")
		// Reports failure instead of reconnecting when the flag is false.
		if( !isServiceConnected ) {
			fireInAppResult(false)
			return
		}

		val params = QueryPurchasesParams.newBuilder()
			.setProductType(BillingClient.ProductType.SUBS)
			.build()
		billingClient.queryPurchasesAsync(params) { billingResult, purchases ->
			runOnMainThread(purchases) {
				val isSucceded = billingResult.responseCode == BillingClient.BillingResponseCode.OK
				if (isSucceded) {
					if( Logger.canLog ) Logger.writeLog(Logger.TAG_IAB, "reloadMySubscribe success")
					// Replaces entries by token so reloaded purchases are not duplicated. INAPP
					// entries, and subscriptions missing from the reply, are left as they were.
					for (purchase in purchases) {
						if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
							// 만약 동일 토큰으로 기존 내용이 있으면 먼저 삭제함
							val purchaseToken = purchase.purchaseToken
							val oldData = findPurchase(purchaseToken)
							if( oldData != null ) {
								_myPurchases.remove(oldData)
							}
							_myPurchases.add(MyGooglePurchase(purchase))
						}
					}
				}
				fireInAppResult(isSucceded)
			}
		}
	}

	//--------------------------------------------------------------------------------------------------------------------
	// 카탈로그 조회
	//--------------------------------------------------------------------------------------------------------------------
	/**
	 * 인앱정보 조회
	 *
	 * @param productIds 구입 상품 ID 목록
	 * @param subscribeIds 구독 상품 ID 목록
	 */
	override fun queryInventory(productIds:List<String>?, subscribeIds: List<String>?, listener: InAppRequestResultListener) {
		if( Logger.canLog ) Logger.writeLog(Logger.TAG_IAB, "queryInventory")
		// Throws before any state is stored when both lists are null or empty.
		if (productIds.isNullOrEmpty() && subscribeIds.isNullOrEmpty() ) {
			throw Exception("Invalid Params")
		}

		this.inAppListener = listener
		queryInventoryInfo = QueryInventoryInfo(productIds, subscribeIds)
		execInAppTask(InAppTask.QueryInventory)
	}

	private fun doQueryInventory() {
		if( Logger.canLog ) Logger.writeLog(Logger.TAG_IAB, "doQueryInventory")
		val queryInfo = queryInventoryInfo ?: return
		// INAPP ids are queried first, with the subscription ids as the follow-up; otherwise only
		// subscriptions are queried.
		if( !queryInfo.inAppIds.isNullOrEmpty() ) {
			queryInventoryItems(queryInfo.inAppIds, BillingClient.ProductType.INAPP, queryInfo.subscribeIds)
		}
		else {
			// Not null here, because queryInventory rejects calls where both lists are empty.
			queryInventoryItems(queryInfo.subscribeIds!!, BillingClient.ProductType.SUBS, null)
		}
	}

	/**
	 * Returns false without querying when there are no ids; true means a callback will fire the
	 * result.
	 */
	private fun queryInventoryItems(itemIds:List<String>?, productType:String, nextIds:List<String>?):Boolean {
		if (itemIds.isNullOrEmpty() ) return false

		val list = arrayListOf<QueryProductDetailsParams.Product>()
		for(itemId in itemIds) {
			val product = QueryProductDetailsParams.Product.newBuilder()
				.setProductId(itemId)
				.setProductType(productType)
				.build()
			list.add(product)
		}
		val params = QueryProductDetailsParams.newBuilder().setProductList(list).build()
		billingClient.queryProductDetailsAsync(params) { _, detailsList ->
			runOnMainThread {

				if( !detailsList.isNullOrEmpty() ) {
					if( Logger.canLog ) Logger.writeLog(Logger.TAG_IAB, "queryInventoryItems success")
					for (d in detailsList) {
						val productId = d.productId
						inventory[productId] = d
					}
					// 다음 조회 요청이 없으면 바로 완료 처리
					if( nextIds == null || !queryInventoryItems(nextIds, BillingClient.ProductType.SUBS, null) ) {
						fireInAppResult(true)
					}
				}
				else {
					// An empty reply fails the whole query, even when it comes from the SUBS stage
					// after the INAPP stage succeeded.
					fireInAppResult(false)
				}
			}
		}
		return true
	}

	//--------------------------------------------------------------------------------------------------------------------
	// 가격정보 조회
	//--------------------------------------------------------------------------------------------------------------------
	override fun hasItemPrice(productId:String): Boolean {
		// Checks only that details are cached; getItemPrice can still return null if they lack a
		// price offer.
		return inventory[productId] != null
	}

	/**
	 * 인앱정보 조회 - 가격정보 조회
	 *
	 * @param productId 인앱 상품 ID
	 * @return 인앱 가격 정보. 가격 정보가 없으면 null 반환
	 */
	override fun getItemPrice(productId:String): String? {
		// Uses the same choice of offer as getInventoryPrice but returns null instead of an empty
		// string.
		val item = inventory[productId] ?: return null
		if( item.productType == BillingClient.ProductType.INAPP ) {
			val offerDetail = item.oneTimePurchaseOfferDetails ?: return null
			return offerDetail.formattedPrice
		}
		else {
			return getPricingPhase(item)?.formattedPrice
		}
	}

	/**
	 * 인앱정보 조회 - 상품명 조회.
	 *
	 * @param productId 인앱 상품 ID
	 * @return 인앱 상품명. 상품 정보가 없으면 null 반환
	 */
	override fun getItemName(productId:String): String? {
		val item = inventory[productId] ?: return null
		return item.title
	}

	override fun getItemPriceDouble(productId: String): Double {
		// Returns 0.0 for an unknown product or one without a usable price.
		val item = inventory[productId] ?: return 0.0

		val priceAmountMicro = if( item.productType == BillingClient.ProductType.INAPP ) {
			val offerDetail = item.oneTimePurchaseOfferDetails ?: return 0.0
			offerDetail.priceAmountMicros
		}
		else {
			getPricingPhase(item)?.priceAmountMicros ?: return 0.0
		}
		// Micros to units: 4_990_000 micros gives 4.99.
		return priceAmountMicro / 1_000_000.0
	}

	override fun getItemPriceCurrency(productId: String): String? {
		val item = inventory[productId] ?: return null
		// Reads only the one-time offer, so subscription products give null.
		val offer = item.oneTimePurchaseOfferDetails ?: return null
		return offer.priceCurrencyCode
	}


	/**
	 * Keeps the Activity used to launch billing until the next request replaces it.
	 */
	data class PurchaseInfo (val productId:String, val productType:String, val activity:Activity, val appData:String?)

	enum class InAppTask {
		/**
		 * None is the initial task, and execInAppTask ignores it.
		 */
		None,
		Init,
		Purchase,
		QueryInventory,
		Consume,
		Acknowledge
	}

	/**
	 * Either list may be null; queryInventory makes sure at least one is non-empty.
	 */
	data class QueryInventoryInfo(
		val inAppIds: List<String>?,
		val subscribeIds: List<String>?
	)
}
