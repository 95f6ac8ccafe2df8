/*
 * Declares the three Retrofit POST calls of the customer service screens, each returning a Call
 * for the caller to enqueue or execute. Paths are resolved against the base URL of whichever
 * Retrofit client builds this interface.
 */
package com.tb.topbetgaming.customerservice.api

import com.tb.topbetgaming.utils.StringUtils
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface ApiService {

    @POST("customer-service/types")
    fun getCustomerServiceTypes(@Body body: RequestBody): Call<StringUtils.CustomerServiceTypeListRequestResult>

    @POST("customer-service/group")
    fun getCustomerServiceGroup(@Body body: RequestBody): Call<StringUtils.CustomerServiceGroupRequestResult>

    @POST("customer-service/list")
    fun getCustomerServiceList(
        @Body body: StringUtils.GetCustomerServiceListRequest
    ): Call<StringUtils.GetCustomerServiceListRequestResult>
}
