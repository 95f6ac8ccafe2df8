/*
 * Shows the customer service entries for one type id passed in the EXTRA_ITEM_ID intent extra. The
 * activity sends a signed request only when that extra is present, and the callback fills a
 * RecyclerView with the returned list. The signature is the MD5 of the Moshi JSON of a model
 * holding language, nonce and type. The request object carries the same nonce and type plus a
 * timestamp, and Retrofit's converter serializes it. The nested RetrofitClient and ApiClient build
 * this activity's own Retrofit and ApiService lazily, on first use.
 */
package com.tb.topbetgaming.customerservice.activities

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.tb.topbetgaming.BuildConfig
import com.tb.topbetgaming.R
import com.tb.topbetgaming.customerservice.adapters.CustomerServiceListAdapter
import com.tb.topbetgaming.customerservice.api.ApiService
import com.tb.topbetgaming.utils.FileUtils
import com.tb.topbetgaming.utils.StringUtils
import com.tb.topbetgaming.utils.StringUtils.toMd5
import com.tb.topbetgaming.utils.showToast

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

class CustomerServiceListActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        FileUtils.Factory.setStatusBarColor(this@CustomerServiceListActivity, R.color.color_red)
        setContentView(R.layout.activity_customer_service_list)

        // Without the extra, no request is made and the screen keeps its layout's initial state.
        // The default of 0 is used only when the extra exists but is not an int.
        if (intent.hasExtra("EXTRA_ITEM_ID")) {
            val itemId = intent.getIntExtra("EXTRA_ITEM_ID", 0)
            // Enqueue returns at once, so this catch only sees errors raised while building or
            // enqueuing the request.
            try {
                CallingCustomerServiceList(itemId)
            }catch (e:Exception){
                findViewById<ProgressBar>(R.id.progress_circular).visibility = View.VISIBLE
                showToast(this@CustomerServiceListActivity,"Something went wrong.. please try again")
                e.localizedMessage
            }
        }
        findViewById<ImageView>(R.id.imageView_back).setOnClickListener { finish() }
        val backPressedCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                finish()
            }
        }
        onBackPressedDispatcher.addCallback(backPressedCallback)
    }
    /**
     * typeId goes into both the hashed model and the sent object, so the signature covers the type
     * that is requested.
     */
    private fun CallingCustomerServiceList(typeId:Int) {
        val nonce = StringUtils.generateRandomString(32)
        val requestData = StringUtils.moshi.adapter(StringUtils.CustomerServiceRequestBodyNew::class.java).toJson(
            StringUtils.CustomerServiceRequestBodyNew(
                language = 0,
                random = nonce,
                type = typeId
            )
        )
        // Signature: MD5 of the serialized request model
        val md5Value = requestData.toMd5()

        // This body is a typed object rather than a prebuilt RequestBody, so its JSON comes from
        // the converter chain; the timestamp comes from currentTenDigitTimestampNew.
        val body = StringUtils.GetCustomerServiceListRequest(
            timestamp = StringUtils.currentTenDigitTimestampNew,
            random = nonce,
            signature = md5Value,
            type = typeId
        )
        ApiClient.apiService.getCustomerServiceList(body).enqueue(object :
            Callback<StringUtils.GetCustomerServiceListRequestResult> {
            override fun onResponse(
                call: Call<StringUtils.GetCustomerServiceListRequestResult>,
                response: Response<StringUtils.GetCustomerServiceListRequestResult>
            ) {
                val recyclerView = findViewById<RecyclerView>(R.id.rv)
                // The progress bar is hidden only on an HTTP success; an error status just shows a
                // toast.
                if (response.isSuccessful) {
                    findViewById<ProgressBar>(R.id.progress_circular).visibility = View.GONE

                    // A successful response with no body hides the list instead of installing an
                    // adapter.
                    response.body()?.let {
                        with(recyclerView) {
                            layoutManager = LinearLayoutManager(this@CustomerServiceListActivity)
                            recyclerView.adapter = CustomerServiceListAdapter(
                                this@CustomerServiceListActivity,
                                it.data
                            )
                        }
                    } ?: run {
                        recyclerView.visibility = View.GONE
                    }
                } else {
                    showToast(
                        this@CustomerServiceListActivity,
                        "Something went wrong.. please try again"
                    )
                }
            }

            // Network or parsing failures end here and show a toast.
            override fun onFailure(
                call: Call<StringUtils.GetCustomerServiceListRequestResult>,
                t: Throwable
            ) {
                findViewById<ProgressBar>(R.id.progress_circular).visibility = View.VISIBLE
                showToast(
                    this@CustomerServiceListActivity,
                    "Something went wrong.. please try again"
                )
                t.localizedMessage
            }
        })
    }

    /**
     * BASE_URL is read only once, when the lazy block first runs; later changes do not reach the
     * built Retrofit.
     */
    object RetrofitClient {
        var BASE_URL = "https://service.example"

        private val retrofitLazy: Lazy<Retrofit> = lazy {
            @Suppress("DEPRECATION")
            val logging = HttpLoggingInterceptor().apply {
                // Bodies are logged only in debug builds; release builds log nothing.
                if (BuildConfig.DEBUG)
                    level = HttpLoggingInterceptor.Level.BODY
                else
                    level = HttpLoggingInterceptor.Level.NONE
            }

            val okHttpClient = OkHttpClient.Builder()
                .addInterceptor(logging).build()

            val retrofit = Retrofit.Builder().baseUrl(BASE_URL).client(okHttpClient)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(MoshiConverterFactory.create())
                .build()
            return@lazy retrofit
        }

        val retrofit: Retrofit
            get() = retrofitLazy.value
    }

    /**
     * Creates the ApiService from this activity's Retrofit on the first read of apiService, which
     * also builds the Retrofit.
     */
    object ApiClient {

        private val apiServiceLazy: Lazy<ApiService> = lazy {
            RetrofitClient.retrofit.create(ApiService::class.java)
        }

        val apiService: ApiService
            get() = apiServiceLazy.value
    }

}
