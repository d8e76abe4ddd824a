/*
 * Wraps Google Play Billing to buy and consume a single one-off in-app item from an Activity.
 * payWithGooglePay stores the caller's two callbacks and then runs initBillingClient. Once the
 * client is connected, querySKU either reuses an owned purchase found in the client's cache or
 * fetches the SKU details and starts the purchase screen. Purchase outcomes arrive in the listener
 * built in initBillingClient: items in PURCHASED state go to the confirm callback, and every other
 * result goes to the result callback. consumePurchase finishes the flow, so payWithGooglePay must
 * run first to set the client and the callbacks that these lateinit members need.
 */
package com.jalvetec.laihuabase.pay

import android.app.Activity

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailabilityLight
import com.jalvetec.framework.utils.SPUtils
import com.jalvetec.framework.utils.toastS
import com.jalvetec.laihuabase.constants.ValueOf.Pay.Companion.PAY_ERR_GOOGLE_CONSUME_FAILURE
import com.jalvetec.laihuabase.constants.ValueOf.Pay.Companion.PAY_ERR_GOOGLE_INIT_FAILURE
import com.jalvetec.laihuabase.constants.ValueOf.Pay.Companion.PAY_ERR_GOOGLE_QUER_SKU_FAILURE
import com.jalvetec.laihuabase.constants.ValueOf.Pay.Companion.PAY_ERR_GOOGLE_REQUEST_FAILURE
import com.jalvetec.laihuabase.constants.ValueOf.Pay.Companion.PAY_ERR_PAY_FAILURE
import com.jalvetec.laihuabase.constants.ValueOf.Pay.Companion.PAY_PLATFORM_GOOGLE
import com.jalvetec.laihuabase.constants.ValueOf.Pay.Companion.PAY_STATUS_CANCEL
import com.jalvetec.laihuabase.constants.ValueOf.Pay.Companion.PAY_STATUS_FALIURE
import com.jalvetec.laihuabase.constants.ValueOf.Pay.Companion.PAY_STATUS_PENDING
import com.jalvetec.laihuabase.constants.ValueOf.Pay.Companion.PAY_STATUS_SUCCESS
import com.jalvetec.laihuabase.pay.entity.PayResultData
import com.jalvetec.log.JalvetecLogger
import com.orhanobut.logger.Logger

import io.reactivex.disposables.Disposable

/**
 * Each instance builds at most one billing client, and the activity is used both to create it and
 * to launch the purchase screen.
 */
class PayHelper(val activity: Activity
) {
    private val TAG = PayHelper::class.java.simpleName

    companion object {
        /**
         * Works without a client instance; only the SUCCESS status counts as available, and any
         * other Play services status such as missing or outdated gives false.
         */
        fun isGoogleApiAvailable(activity: Activity): Boolean {
            return GoogleApiAvailabilityLight.getInstance()
                .isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS
        }
    }


    /**
     * Created on the first initBillingClient call and reused after that; touching it earlier
     * throws UninitializedPropertyAccessException.
     */
    lateinit var mBillingClient: BillingClient

    //notification from google on purchases update
    lateinit var mGoogleCallback: (PayResultData,errCode:String)->Unit

    /**
     * Receives purchases in PURCHASED state, either from the update listener or from querySKU when
     * the item is already owned; consumePurchase takes such a purchase.
     */
    lateinit var mGoogleConfirmCallback: (purchase: Purchase)->Unit

    //billing client setup callback
    lateinit var mGoogleInitCallback: (Int)->Unit

    private lateinit var mDisposable : Disposable

    /**
     * init google billing client with callback
     */
    fun initBillingClient(callback: (Int)->Unit) {
        // Replaced on every call, so onBillingSetupFinished reports to the most recent caller.
        mGoogleInitCallback = callback
        // Only the first call builds and connects the client. Later calls report 0 straight away,
        // which is BillingResponseCode.OK, so payWithGooglePay goes directly on to querySKU.
        if (!::mBillingClient.isInitialized) {
            //does not initializated. init now
            val purchaseUpdateListener: PurchasesUpdatedListener =
                PurchasesUpdatedListener { billingResult: BillingResult,
                                           purchases: MutableList<Purchase>? ->
                    when {
                        // Runs after launchBillingFlow. If the code is OK but the list is null,
                        // this branch is skipped and the result falls through to the failure
                        // branch.
                        billingResult.responseCode === BillingClient.BillingResponseCode.OK && purchases != null -> {
                            // Each purchase in the list gets its own callback, so a list with two
                            // entries fires two invocations.
                            for (purchase in purchases) {
                                //如果订单已经支付
                                if (purchase.purchaseState === Purchase.PurchaseState.PURCHASED) {
                                    //处理购买,  确认购买
                                    handlePurchase(purchase)
                                } else {
                                    // Any state other than PURCHASED, such as pending, is reported
                                    // as PENDING with an empty error code.
                                    mGoogleCallback.invoke(
                                        PayResultData(PAY_STATUS_PENDING, PAY_PLATFORM_GOOGLE),
                                        ""
                                    )
                                }
                            }
                        }
                        billingResult.responseCode === BillingClient.BillingResponseCode.USER_CANCELED -> {
                            //presents user has cancelled
                            mGoogleCallback.invoke(
                                PayResultData(PAY_STATUS_CANCEL, PAY_PLATFORM_GOOGLE),
                                ""
                            )
                        }
                        else -> {
                            // Any response code other than OK or USER_CANCELED, and OK with a null
                            // list, is reported as failure with PAY_ERR_PAY_FAILURE.
                            mGoogleCallback.invoke(
                                PayResultData(PAY_STATUS_FALIURE, PAY_PLATFORM_GOOGLE),
                                PAY_ERR_PAY_FAILURE
                            )
                        }
                    }
                }
            // The listener reads mGoogleCallback when it fires rather than when it is built, so a
            // later payWithGooglePay call redirects results to the new callback.
            mBillingClient = BillingClient.newBuilder(activity)
                .setListener(purchaseUpdateListener)
                .enablePendingPurchases()
                .build()
            // Connecting is asynchronous; the stored init callback is called from
            // billingStateListener once setup completes.
            mBillingClient.startConnection(billingStateListener)
        } else {
            callback.invoke(0)
        }
    }

    /**
     * Passes the setup response code to mGoogleInitCallback unchanged and logs the library's debug
     * message.
     */
    private val billingStateListener = object : BillingClientStateListener {
        override fun onBillingSetupFinished(billingResult: BillingResult) {
            if (billingResult != null) {
                JalvetecLogger.d("onBillingSetupFinished ${billingResult.debugMessage}")
                mGoogleInitCallback.invoke(billingResult.responseCode)
            } else {
                mGoogleInitCallback.invoke(BillingClient.BillingResponseCode.ERROR)
            }
        }

        override fun onBillingServiceDisconnected() {

        }
    }

    /**
     * pay with google pay
     */
    fun payWithGooglePay(
        skuId: String,
        callback: (PayResultData, String) -> Unit,
        confrimcb: ((purchase: Purchase) -> Unit)) {
        // Both callbacks are stored before init so that the listener, querySKU and consumePurchase
        // can reach them.
        mGoogleConfirmCallback = confrimcb
        mGoogleCallback = callback
        initBillingClient {code ->
            if (code == BillingClient.BillingResponseCode.OK) {
                //初始化成功
                querySKU(skuId)
            } else {
                if (::mGoogleCallback.isInitialized) {
                    mGoogleCallback.invoke(
                        PayResultData(PAY_STATUS_FALIURE, PAY_PLATFORM_GOOGLE),
                        PAY_ERR_GOOGLE_INIT_FAILURE
                    )
                }
                Logger.t(TAG).e("初始化失败")
            }
        }
    }

    /**
     * Forwards to the confirm callback only if one was set; otherwise the purchase is dropped
     * without any result callback.
     */
    private fun handlePurchase(purchase: Purchase) {
        if (::mGoogleConfirmCallback.isInitialized) { mGoogleConfirmCallback.invoke(purchase)}
    }

    private interface AlipayResultCode {
        companion object {
            const val SUCCESS = "9000" // 订单支付成功
            const val FAILURE = "4000" // 订单支付失败
            const val CANCEL = "6001" // 用户中途取消
            const val NETWORK_ERR = "6002" //网络连接出错
        }
    }




    /**
     * only consumable product type must consume
     */
    fun consumePurchase(purchase: Purchase?) {
        // A null purchase reports a consume failure without calling the client, which still
        // requires mGoogleCallback to be set.
        if (purchase == null) {
            mGoogleCallback.invoke(PayResultData(PAY_STATUS_FALIURE, PAY_PLATFORM_GOOGLE), PAY_ERR_GOOGLE_CONSUME_FAILURE)
            return
        }
        val consumeParams = ConsumeParams.newBuilder()
                                        .setPurchaseToken(purchase.purchaseToken)
                                        .build()
        // Consuming makes the item purchasable again. On OK, the saved entry keyed "purchase-"
        // plus the orderId is removed, so an orderId of A1 removes "purchase-A1".
        mBillingClient.consumeAsync(consumeParams
        ) { billingResult, _ ->
            when (billingResult.responseCode) {
                BillingClient.BillingResponseCode.OK -> {
                    //remove the locally saved order
                    SPUtils.remove("purchase-${purchase.orderId}")
                    // Only the success result carries the purchase; failure results carry none.
                    mGoogleCallback.invoke(PayResultData(PAY_STATUS_SUCCESS, PAY_PLATFORM_GOOGLE, purchase = purchase), "")
                }
                else -> {
                    mGoogleCallback.invoke(PayResultData(PAY_STATUS_FALIURE, PAY_PLATFORM_GOOGLE), PAY_ERR_GOOGLE_CONSUME_FAILURE)
                }
            }
        }
    }

    /**
     * 查询商品信息
     */
    private fun querySKU(id: String) {
        // Checks the client's cached purchases first, because an owned in-app item that is not yet
        // consumed cannot be bought again.
        val purchase = queryPurchase(id)
        if (purchase == null) {
            val skuList = arrayListOf<String>()
            skuList.add(id)
            val paramas = SkuDetailsParams.newBuilder()
            // Asks for one item of the INAPP type only.
            paramas.setSkusList(skuList).setType(BillingClient.SkuType.INAPP)
            mBillingClient.querySkuDetailsAsync(
                paramas.build(),
                object : SkuDetailsResponseListener {
                    override fun onSkuDetailsResponse(
                        billingResult: BillingResult,
                        skuDetailsList: MutableList<SkuDetails>?
                    ) {
                        when {
                            // A non-OK code, a null list or an empty list all fail the same way,
                            // with a toast that shows the response code.
                            billingResult.responseCode != BillingClient.BillingResponseCode.OK
                                    || skuDetailsList == null
                                    || skuDetailsList.isEmpty() -> {
                                toastS("Query SKU $id Failure ${billingResult.responseCode}")
                                mGoogleCallback.invoke(
                                    PayResultData(PAY_STATUS_FALIURE, PAY_PLATFORM_GOOGLE),
                                    PAY_ERR_GOOGLE_QUER_SKU_FAILURE
                                )
                            }
                            else -> {
                                for (skuDetails in skuDetailsList) {
                                    Logger.t(TAG).d(skuDetails.description)
                                }
                                // Only the first entry is used; since a single SKU was requested,
                                // the list normally holds one item.
                                doGooglePay(skuDetailsList[0])
                            }
                        }
                    }
                })
        } else {
            // An owned item goes to the confirm callback just like a new purchase; any other state
            // is reported as PENDING.
            if (purchase.purchaseState === Purchase.PurchaseState.PURCHASED) {
                //已经支付，交由确认回调处理
                Logger.t(TAG).d("已经购买${id}，进行消耗")
                handlePurchase(purchase)
            } else {
                mGoogleCallback.invoke(PayResultData(PAY_STATUS_PENDING, PAY_PLATFORM_GOOGLE), "")
            }

        }

    }

    private fun doGooglePay(skuDetails: SkuDetails) {
        // The returned result only says whether the purchase screen could open; the purchase
        // outcome arrives later through the PurchasesUpdatedListener.
        val billingResult = mBillingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build())
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            mGoogleCallback.invoke(PayResultData(PAY_STATUS_FALIURE, PAY_PLATFORM_GOOGLE), PAY_ERR_GOOGLE_REQUEST_FAILURE)
        }
    }

    /**
     * 查询商品数据
     * @param sku 商品ID
     * @return 商品数据, null -> 未购买
     */
    private fun queryPurchase(sku: String) : Purchase? {
        // Reads INAPP purchases synchronously from the client's cache, without waiting on a
        // network callback.
        val purchasesResult = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP)
        if (purchasesResult != null && purchasesResult.purchasesList != null) {
            val billingResult = purchasesResult.billingResult
            JalvetecLogger.d("queryPurchase ${billingResult.debugMessage}")
            purchasesResult.purchasesList?.apply {
                for (purchase in this) {
                    // Compares against only the first SKU of each purchase, and the first match in
                    // list order is returned.
                    if (sku == purchase.skus.firstOrNull()) {
                        return purchase
                    }
                }
            }
        }
        return null
    }

    /**
     * Returns every cached INAPP purchase whatever its state or acknowledgement, logging each one;
     * the list is empty when the result or its list is null.
     */
    fun queryAllPurchase(): ArrayList<Purchase> {
        val result = arrayListOf<Purchase>()
        val purchasesResult = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP)
        if (purchasesResult != null) {
            purchasesResult.purchasesList?.apply {
                for (purchase in this) {
                    Logger.t(TAG).d("查询到未消耗商品 -> ${purchase.skus.firstOrNull()},是否已确认？${purchase.isAcknowledged}，" +
                        "是否已购买${purchase.purchaseState === Purchase.PurchaseState.PURCHASED}")
                    result.add(purchase)
                }
            }
        }
        return result
    }


    /**
     * Disposes mDisposable only when it has been assigned and is not already disposed, so calling
     * this repeatedly is harmless.
     */
    fun destroy() {
        if (::mDisposable.isInitialized) {
            if (!mDisposable.isDisposed) {
                mDisposable.dispose()
            }
        }
    }



}
