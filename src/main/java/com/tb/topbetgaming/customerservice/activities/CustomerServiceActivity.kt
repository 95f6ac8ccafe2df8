/*
 * Shows a customer service screen by sending two signed POST requests at the same time from
 * onCreate. One request returns service types, which fill a RecyclerView. The other returns a
 * group entry whose titles, button and URL it displays. Each request makes a 32-character nonce
 * and hashes the Moshi JSON of a request model with MD5. It then sends language, timestamp, nonce
 * and hash as a JSON body. The group callback sets groupUrl, which the title's click handler
 * reads, so tapping the title does nothing until that response arrives. The nested RetrofitClient
 * and ApiClient build this activity's Retrofit and ApiService lazily, on first use.
 */
package com.tb.topbetgaming.customerservice.activities

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.tb.topbetgaming.BuildConfig
import com.tb.topbetgaming.R
import com.tb.topbetgaming.customerservice.adapters.CustomerServiceTypeListAdapter
import com.tb.topbetgaming.customerservice.api.ApiService
import com.tb.topbetgaming.utils.FileUtils
import com.tb.topbetgaming.utils.StringUtils
import com.tb.topbetgaming.utils.StringUtils.toMd5
import com.tb.topbetgaming.utils.showToast

import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.logging.HttpLoggingInterceptor

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

class CustomerServiceActivity : AppCompatActivity() {

    /**
     * Stays null until the group request returns with a URL; until then the title's click handler
     * returns early.
     */
    private var groupUrl: String? = null


    /**
     * The back handlers and the title listener are registered before the requests start, so they
     * work while loading.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        FileUtils.Factory.setStatusBarColor(this@CustomerServiceActivity, R.color.color_red)
        setContentView(R.layout.activity_customer_service)

        // If no installed app resolves the ACTION_VIEW intent for the URL, the tap is ignored
        // rather than letting startActivity throw.
        findViewById<TextView>(R.id.textView_vn168).setOnClickListener {
            val url = groupUrl ?: return@setOnClickListener
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(url)
            if (intent.resolveActivity(packageManager) != null) {
                startActivity(intent)
            }
        }
        findViewById<ImageView>(R.id.imageView_back).setOnClickListener {
            finish()
        }
        // The callback is enabled from creation, so it always takes the back gesture and just
        // finishes, like the back arrow.
        val backPressedCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                finish()
            }
        }
        onBackPressedDispatcher.addCallback(backPressedCallback)

        // Both calls only enqueue and return at once, so this catch covers errors raised while
        // building or enqueuing a request; network and parsing errors arrive in each onFailure
        // instead.
        try {
            CallingCustomerServiceTypeList()
            CallingCustomerGroupData()
        }catch (e:Exception){
            showToast(this@CustomerServiceActivity,"Something went wrong.. please try again")
            e.localizedMessage
        }
    }
    /**
     * Requests the service type list and, on the main thread through Retrofit's Android callback,
     * installs the list adapter over the returned data.
     */
    private fun CallingCustomerServiceTypeList() {

        // The same nonce goes into the hashed model and the body's random field, so the hash
        // matches the random value that is sent.
        val nonce = StringUtils.generateRandomString(32)
        val requestData = StringUtils.moshi.adapter(StringUtils.GeneralRequestModel::class.java).toJson(
            StringUtils.GeneralRequestModel(
                language = 0,
                random = nonce
            )
        )

        // Signature: MD5 of the serialized request model
        val md5Value = requestData.toMd5()
        // The timestamp is added only here; the model hashed above is built with language and
        // random alone.
        val json = JSONObject().apply {
            put("language", 0)
            put("timestamp", StringUtils.currentTenDigitTimestamp)
            put("random", nonce)
            put("signature", md5Value)
        }
        // The JSON is sent as a ready RequestBody, so no converter rewrites it.
        val body = RequestBody.create(
            MediaType.parse("application/json;charset=utf-8"),
            json.toString()
        )
        ApiClient.apiService.getCustomerServiceTypes(body).enqueue(object :
            Callback<StringUtils.CustomerServiceTypeListRequestResult> {
            override fun onResponse(
                call: Call<StringUtils.CustomerServiceTypeListRequestResult>,
                response: Response<StringUtils.CustomerServiceTypeListRequestResult>
            ) {
                // The progress bar is hidden only on an HTTP success; an error status leaves it
                // spinning and just shows a toast.
                if (response.isSuccessful) {
                    findViewById<ProgressBar>(R.id.progress_circular).visibility = View.GONE
                    val recyclerView = findViewById<RecyclerView>(R.id.rv)
                    // A successful response with no body, for example an empty 204, hides the list
                    // instead of installing an adapter.
                    response.body()?.let { customerServiceListRequestResult ->
                        with(recyclerView) {
                            layoutManager = LinearLayoutManager(this@CustomerServiceActivity)
                            recyclerView.adapter = CustomerServiceTypeListAdapter(
                                this@CustomerServiceActivity,
                                customerServiceListRequestResult.data
                            )
                        }
                    } ?: run {
                        recyclerView.visibility = View.GONE

                    }
                } else {
                    showToast(
                        this@CustomerServiceActivity,
                        "Something went wrong.. please try again"
                    )

                }
            }

            override fun onFailure(
                call: Call<StringUtils.CustomerServiceTypeListRequestResult>,
                t: Throwable
            ) {
                findViewById<ProgressBar>(R.id.progress_circular).visibility = View.VISIBLE
                showToast(this@CustomerServiceActivity, "Something went wrong.. please try again")
                t.localizedMessage


            }
        })

    }
    /**
     * Uses the same signing steps as the type list request, but a different endpoint and different
     * response handling.
     */
    private fun CallingCustomerGroupData() {

        val nonce = StringUtils.generateRandomString(32)
        val requestData = StringUtils.moshi.adapter(StringUtils.GeneralRequestModel::class.java).toJson(
            StringUtils.GeneralRequestModel(
                language = 0,
                random = nonce
            )
        )

        val md5Value = requestData.toMd5()
        val json = JSONObject().apply {
            put("language", 0)
            put("timestamp", StringUtils.currentTenDigitTimestamp)
            put("random", nonce)
            put("signature", md5Value)
        }
        val body = RequestBody.create(
            MediaType.parse("application/json;charset=utf-8"),
            json.toString()
        )
        ApiClient.apiService.getCustomerServiceGroup(body).enqueue(object :
            Callback<StringUtils.CustomerServiceGroupRequestResult> {
            override fun onResponse(
                call: Call<StringUtils.CustomerServiceGroupRequestResult>,
                response: Response<StringUtils.CustomerServiceGroupRequestResult>
            ) {
                // The result is read as body, then data, then url. Data with a null url hides the
                // button but still sets both titles. A null body or null data hides the whole
                // constraintLayout3 block.
                if (response.isSuccessful) {

                    response.body()?.let { groupResult ->
                        groupResult.data?.let {groupData->

                            groupData.url?.let {
                                // Setting this turns on the title tap handler registered in
                                // onCreate.
                                groupUrl = it
                                findViewById<Button>(R.id.imageView_go_vn168).setOnClickListener {
                                    val intent = Intent(Intent.ACTION_VIEW)
                                    // This reads groupData.url again instead of the non-null
                                    // lambda value; a URL that no app opens is passed over.
                                    intent.data = Uri.parse(groupData.url)
                                    try {
                                        startActivity(intent)
                                    } catch (e: ActivityNotFoundException) {
                                    }
                                }
                            }?: run {
                                findViewById<Button>(R.id.imageView_go_vn168).visibility = View.GONE
                            }

                            // The titles are set whenever data exists, whether or not a URL came
                            // with it.
                            findViewById<TextView>(R.id.textView_vn168).text = groupData.mainTitle
                            findViewById<TextView>(R.id.textView10).text = groupData.subTitle

                       }?: run {
                            findViewById<RelativeLayout>(R.id.constraintLayout3).visibility = View.GONE

                        }

                    } ?: run {
                        findViewById<RelativeLayout>(R.id.constraintLayout3).visibility = View.GONE
                    }
                } else {
                    showToast(
                        this@CustomerServiceActivity,
                        "Something went wrong.. please try again"
                    )

                }
            }

            override fun onFailure(
                call: Call<StringUtils.CustomerServiceGroupRequestResult>,
                t: Throwable
            ) {
                showToast(this@CustomerServiceActivity, "Something went wrong.. please try again")
                t.localizedMessage


            }
        })

    }

    /**
     * BASE_URL is read only when the lazy block first runs, so changing it after the first access
     * to retrofit has no effect. The default synchronized lazy builds a single instance even when
     * it is first accessed from several threads at once.
     */
    object RetrofitClient {
        var BASE_URL = "https://service.example"

        private val retrofitLazy: Lazy<Retrofit> = lazy {
            @Suppress("DEPRECATION")
            val logging = HttpLoggingInterceptor().apply {
                // Debug builds log full request and response bodies, including nonce and
                // signature; release builds log nothing.
                if (BuildConfig.DEBUG)
                    level = HttpLoggingInterceptor.Level.BODY
                else
                    level = HttpLoggingInterceptor.Level.NONE
            }

            val okHttpClient = OkHttpClient.Builder()
                .addInterceptor(logging).build()

            // Retrofit tries converter factories in order, so String and primitive types go to the
            // scalars converter and all other types go to Moshi.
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
     * The first read of apiService also sets off the retrofit lazy. These objects are separate
     * from the same-named ones in CustomerServiceListActivity, so each activity keeps its own
     * client.
     */
    object ApiClient {

        private val apiServiceLazy: Lazy<ApiService> = lazy {
            RetrofitClient.retrofit.create(ApiService::class.java)
        }

        val apiService: ApiService
            get() = apiServiceLazy.value
    }

}
