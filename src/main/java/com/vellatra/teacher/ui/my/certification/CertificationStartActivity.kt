/*
 * Shows the teacher's certification status and opens the detail screen for one of three
 * certification kinds. On every resume it requests the teacher's info through RxJava and keeps the
 * raw reply in data. From that reply it shows or hides a result label for each kind and caches all
 * four flags in SPUtil preferences. The three card taps start CertificationActivity only once data
 * holds a non-empty reply, passing the chosen type and the raw JSON as extras.
 */
package com.vellatra.teacher.ui.my.certification

import android.content.Intent
import android.os.Bundle
import android.view.View

import com.vellatra.teacher.R
import com.vellatra.teacher.base.BaseActivity
import com.vellatra.teacher.base.HttpRetrofit
import com.vellatra.teacher.base.HttpService
import com.vellatra.teacher.showToast
import com.vellatra.teacher.utils.MD5
import com.vellatra.teacher.utils.SPUtil

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_certification_start.*

import org.json.JSONException
import org.json.JSONObject
import org.reactivestreams.Subscriber
import org.reactivestreams.Subscription

class CertificationStartActivity : BaseActivity(), View.OnClickListener{

    override fun getContentViewId(): Int {
        return R.layout.activity_certification_start
    }

    /**
     * Set to true from the server's "1" values in getAllData; initAuth reads authCard, authCert
     * and authDegree to choose which result labels show.
     */
    var authState = false
    var authCard = false
    var authCert = false
    var authDegree = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ivCenter_back.setOnClickListener(this)
        cvCenter_real.setOnClickListener(this)
        cvCenter_teacher.setOnClickListener(this)
        cvCenter_edu.setOnClickListener(this)
    }

    override fun onResume() {
        super.onResume()
        // Fetching here rather than in onCreate means the status is requested again each time the
        // user returns from CertificationActivity.
        getAllData()
    }

    override fun onClick(v: View?) {
        when(v?.id ){
            R.id.cvCenter_real->{
                val intent = Intent(this,CertificationActivity::class.java)
                intent.putExtra("type", CertificationPresenter.TYPE_REAL)
                // data stays null until the first reply arrives, so a tap before then starts
                // nothing; the same check guards the two cards below.
                if (!(data.isNullOrEmpty())){
                    intent.putExtra("data", data)
                    startActivity(intent)
                }
            }
            R.id.cvCenter_teacher->{
                val intent = Intent(this,CertificationActivity::class.java)
                intent.putExtra("type", CertificationPresenter.TYPE_TEACHER)
                if (!(data.isNullOrEmpty())){
                    intent.putExtra("data", data)
                    startActivity(intent)
                }
            }
            R.id.cvCenter_edu->{
                val intent = Intent(this,CertificationActivity::class.java)
                intent.putExtra("type", CertificationPresenter.TYPE_EDUCATION)
                if (!(data.isNullOrEmpty())){
                    intent.putExtra("data", data)
                    startActivity(intent)
                }
            }
            R.id.ivCenter_back->{
                finish()
            }
        }
    }
    /**
     * Raw reply text from the latest getAllData response, stored before parsing, so it is set even
     * when ret is not "1" or the JSON fails to parse.
     */
    var data: String? = null

    private fun getAllData(){
        val userId: String = SPUtil[this, "user_id", ""]
        // The sign is the MD5 of the stored user id with a fixed suffix appended, and is sent with
        // the id in the request map.
        val sign = MD5.stringToMD5(userId + "2yqjr!@#")

        val map = mutableMapOf<String,String>()
        map["id"] = userId
        map["type"] = "2"
        map["action"] = "TeacherInfo"
        map["sign"] = sign

        val apiService: HttpService =  HttpRetrofit.getStringRetrofit().create(HttpService::class.java)
        // The request runs on a new thread and results are delivered on the main thread, so the
        // view changes in initAuth happen on the UI thread.
        apiService.getDatas("GetInfo",map)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Subscriber<String?>{
                var sub: Subscription? = null
                override fun onSubscribe(s: Subscription?) {
                    // Up to ten items are requested, but onNext cancels after the first, so each
                    // call handles a single reply.
                    s?.request(10)
                    sub = s
                }

                override fun onNext(t: String?) {
                    try {
                        data = t
                        val jsonObject = JSONObject(t)
                        val ret = jsonObject.getString("ret")
                        // Only ret equal to "1" is parsed further. A missing key makes getString
                        // throw JSONException, which skips every later step, including the
                        // preference writes and initAuth.
                        if (ret == "1") {
                            val userTeacherInfo = jsonObject.getJSONObject("userTeacherInfo")
                            if(userTeacherInfo.getString("authState")=="1"){
                                authState = true
                            }
                            if (userTeacherInfo.getString("authCard")=="1"){
                                authCard = true
                            }
                            if (userTeacherInfo.getString("authCert")=="1"){
                                authCert = true
                            }
                            if (userTeacherInfo.getString("authDegree")=="1"){
                                authDegree =true
                            }
                            val user_authState = userTeacherInfo.getString("authState")
                            // Each flag is cached as the raw string the server sent, under a key
                            // with a user_ prefix.
                            SPUtil.put(this@CertificationStartActivity, "user_authState", user_authState)

                            val user_authCard = userTeacherInfo.getString("authCard")
                            SPUtil.put(this@CertificationStartActivity, "user_authCard", user_authCard)
                            val user_authCert = userTeacherInfo.getString("authCert")
                            SPUtil.put(this@CertificationStartActivity, "user_authCert", user_authCert)
                            val user_authDegree = userTeacherInfo.getString("authDegree")
                            SPUtil.put(this@CertificationStartActivity, "user_authDegree", user_authDegree)
                            initAuth()
                        }
                    }catch (e:JSONException){
                        e.printStackTrace()
                    }
                    sub?.cancel()
                }

                override fun onError(t: Throwable?) {
                    // Network or conversion errors only show a toast; data and the labels keep
                    // whatever the previous call left.
                    showToast(this@CertificationStartActivity, "加载失败")
                }
                override fun onComplete() {
                }
            })
    }
    private fun initAuth(){
        // authCard drives the real-name label, authCert the teacher label and authDegree the
        // education label; VISIBLE when the flag is true, GONE otherwise.
        if (authCard){
            tvCertification_real_results.visibility = View.VISIBLE
        }else{
            tvCertification_real_results.visibility = View.GONE
        }
        if (authCert){
            tvCertification_teacher_results.visibility = View.VISIBLE
        }else{
            tvCertification_teacher_results.visibility = View.GONE
        }
        if (authDegree){
            tvCertification_edu_results.visibility = View.VISIBLE
        }else{
            tvCertification_edu_results.visibility = View.GONE
        }
    }
}
