/*
 * Holds a store product's price, built from the one-time offer in billing ProductDetails and
 * serializable as JSON or a Java object; priceUSD uses the store price only when it is in USD.
 */
package ru.dorvatra.rhythmerr.iap

import com.android.billingclient.api.ProductDetails
import java.util.Currency
import kotlinx.serialization.Serializable
import ru.dorvatra.rhythmerr.tools.JsonSerializable

@Serializable
class ProductInfo(
    val product: InAppProduct,
    val id: String,
    val priceString: String,
    val price: Double,
    val currencyCode: String,
) : JsonSerializable, java.io.Serializable {

    constructor(productDetails: ProductDetails, product: InAppProduct) : this(
        product,
        productDetails.productId,
        productDetails.oneTimePurchaseOfferDetails?.formattedPrice ?: "",
        (productDetails.oneTimePurchaseOfferDetails?.priceAmountMicros ?: 0L)
            .div(1000_000.0),
        productDetails.oneTimePurchaseOfferDetails?.priceCurrencyCode ?: ""
    )

    /**
     * Currency.getInstance throws IllegalArgumentException for an empty or unknown code, such as
     * when the offer was missing.
     */
    val currency: Currency
        get() = Currency.getInstance(currencyCode)

    val priceUSD: Double
        get() = if (DEFAULT_USD_CURRENCY_CODE == currencyCode) price
        else product.defaultPriceUSD

    companion object {
        private const val DEFAULT_USD_CURRENCY_CODE = "USD"
    }

}
