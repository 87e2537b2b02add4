package com.wellevex.nosdk.callback;

import android.os.Bundle;

/**
 * 支付过程回调
 */
public interface SdkPaymentCallback {

    // 回调Bundle中使用的key
    String KEY_PRICE = "price";
    /**
     * These strings are the actual Bundle keys, so changing a value breaks any reader that looks
     * the entry up through it.
     */
    String KEY_PAY_CHANNEL_PRODUCT_ID = "channel_product_id";
    String KEY_PRICE_CURRENCY_CODE = "price_currency_code";
    String KEY_ACCOUNT_ID = "aid";
    String KEY_GAME_EXT_INFO = "game_ext_info";
    String KEY_SDK_ORDER_ID = "sdk_order_id";

    /**
     * 支付成功
     *
     * @param data Bundle中的数据参考KEY_XXXX的常量
     */
    void onPaymentSuccess(Bundle data);

    /**
     * 支付失败
     *
     * @param data Bundle中的数据参考KEY_XXXX的常量
     * @param errorCode 错误码
     * @param errorReason 错误原因
     */
    void onPaymentFailure(Bundle data, int errorCode, String errorReason);
}
