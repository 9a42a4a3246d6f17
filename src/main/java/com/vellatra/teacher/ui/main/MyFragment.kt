/*
 * Builds the profile screen, which shows a header, a name greeting, an avatar and a message dot,
 * and opens other screens from its menu rows. The header, greeting and menu change with the
 * "app_login" and "app_type" values kept in SPUtil. onActivityCreated sizes the header and wires
 * every click to onClick. Each onResume reads the login state and type again. It then fills the
 * screen from the local user store or from one of three signed GetInfo requests. All requests are
 * added to one CompositeDisposable. The calls are made on background threads and their results
 * come back on the main thread. onStop clears that CompositeDisposable, which drops any pending
 * callbacks before the view can go away.
 */
package com.vellatra.teacher.ui.main

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.gson.Gson
import com.vellatra.teacher.R
import com.vellatra.teacher.base.HttpRetrofit
import com.vellatra.teacher.base.HttpService
import com.vellatra.teacher.db.UsersLocalDataSource
import com.vellatra.teacher.model.UserData
import com.vellatra.teacher.ui.login.SelectLoginActivity
import com.vellatra.teacher.ui.my.AboutActivity
import com.vellatra.teacher.ui.my.CollectActivity
import com.vellatra.teacher.ui.my.HelpActivity
import com.vellatra.teacher.ui.my.MessageActivity
import com.vellatra.teacher.ui.my.certification.CertificationStartActivity
import com.vellatra.teacher.ui.my.data.TeacherDataActivity
import com.vellatra.teacher.ui.my.intro.DataActivity
import com.vellatra.teacher.ui.my.setting.ContactActivity
import com.vellatra.teacher.ui.my.setting.SettingActivity
import com.vellatra.teacher.ui.order.OrderActivity
import com.vellatra.teacher.utils.MD5
import com.vellatra.teacher.utils.SPUtil
import com.vellatra.teacher.utils.schedulers.SchedulerProvider

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import org.json.JSONException
import org.json.JSONObject

class MyFragment : Fragment(),View.OnClickListener {

    /**
     * Built when the fragment is constructed, from the string Retrofit instance, so getDatas hands
     * each callback a raw response string that the callback parses with JSONObject itself.
     */
    private val services = HttpRetrofit.getStringRetrofit().create(HttpService::class.java)
    /**
     * Set in onCreateView from the singleton factory. onResume reads it only for app type "1", to
     * decide between showing the stored user and fetching from the server.
     */
    private var dataSource: UsersLocalDataSource? = null
    /**
     * Created in onActivityCreated, which runs before the first onResume, so the requests in
     * onResume always have a container to join. Until then it is null, and the ?. calls would drop
     * their subscriptions without subscribing.
     */
    private var mCompositeDisposable: CompositeDisposable? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // activity!! throws if the fragment is detached. onCreateView only runs while it is
        // attached, so the store is fetched here once per view creation.
        dataSource = UsersLocalDataSource.getInstance(
            activity!!, SchedulerProvider.getInstance()
        )
        return inflater.inflate(R.layout.fragment_my, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Replaces the header view's layout params with full width and a height equal to the
        // status bar height in pixels, truncated to Int. For example, a 24dp bar at density 3.0
        // gives 72 px.
        requireView().findViewById<View>(R.id.vMy_top).layoutParams =
            ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, getStatusBarHeight().toInt())

        // A fresh composite per view creation. onStop clears it rather than disposing it, so later
        // onResume calls can keep adding to it.
        mCompositeDisposable = CompositeDisposable()

        // All ten views route to the same onClick, which branches on the view id. The avatar
        // shares a branch with the data row.
        requireView().findViewById<ImageView>(R.id.ivMy_setting).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.ivMy_message).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.lyMy_about).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.lyMy_certification).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.lyMy_data).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.lyMy_help).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.lyMy_order).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.ivMy_avatar).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.lyMy_collection).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.lyMy_contact).setOnClickListener(this)
    }

    private fun getStatusBarHeight(): Float {
        // Looks up the platform's own dimension by name, because there is no public constant for
        // it. getIdentifier returns 0 when the name is missing, and this method then returns 0F,
        // which gives the header zero height.
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (resourceId > 0) {
            resources.getDimension(resourceId)
        } else 0F
    }

    /**
     * Runs before the view is destroyed. Clearing here cancels the in-flight requests, so their
     * callbacks cannot reach requireView() on a view that is gone. clear() is used because it
     * leaves the composite reusable, unlike dispose().
     */
    override fun onStop() {
        super.onStop()
        if (mCompositeDisposable!=null){
            if (!mCompositeDisposable!!.isDisposed){
                mCompositeDisposable?.clear()
            }
        }
    }

    /**
     * Rebuilt on every resume, so a login, logout or type change made in another screen shows up
     * when the user returns here.
     */
    override fun onResume() {
        super.onResume()
        // Defaults to "1" when nothing is stored. Any value other than "1" takes the branch that
        // loads the TeacherInfo data.
        val type = SPUtil[activity!!,"app_type","1"]
        // The message dot is fetched only for logged-in users. A logged-out user gets the fixed
        // greeting and the default avatar.
        if (SPUtil[activity!!,"app_login",false]){
            getMessageStatus()
            // For type "1" the collection row is shown and the certification row gets its
            // alternate label and icon. The onClick branch for that row checks the same type.
            if (type == "1"){
                requireView().findViewById<LinearLayout>(R.id.lyMy_collection).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.tvMy_phone).text = "TEL: ${SPUtil[activity!!,"user_mobile",""]}"
                requireView().findViewById<TextView>(R.id.tvMy_certification).text = "我的发布"
                requireView().findViewById<ImageView>(R.id.ivMy_certification).setImageResource(R.mipmap.my_ic_news)
               // These shadowing vals copy the mutable fields into locals, which lets Kotlin
               // smart-cast them and keeps the lambda from seeing a changed field.
               val dataSource = dataSource
                val mCompositeDisposable = mCompositeDisposable
                // If a user is already stored locally, it is shown without a network call.
                // Otherwise the screen is reset and getAllStudentData fetches the user and stores
                // it, so the next resume takes this branch.
                if (dataSource!!.hasData()){
                    if (mCompositeDisposable != null) {
                        // Emits only users that are present and reads them on the io scheduler.
                        // When the name is null or empty it is shown as is. Otherwise the greeting
                        // suffix is added after a comma, so the name "Ann" becomes "Ann," followed
                        // by the suffix.
                        val disposable = dataSource.users
                            .filter{ optionalUser -> optionalUser.isPresent }
                            .map { optionalUser -> optionalUser.get() }
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe({ data ->
                                if (data?.name?.isEmpty() != false){
                                    requireView().findViewById<TextView>(R.id.tvMy_name).text = data?.name
                                }else{
                                    requireView().findViewById<TextView>(R.id.tvMy_name).text = String.format("%s,家长您好",data?.name)
                                }
                                // Glide is bound to this fragment, so the load stops with the
                                // fragment's lifecycle. The same avatar resource stands in while
                                // the image loads and if it fails.
                                Glide.with(this@MyFragment)
                                    .load(data?.pic)
                                    .apply(RequestOptions.circleCropTransform()
                                        .placeholder(R.mipmap.my_ic_avatar_b)
                                        .error(R.mipmap.my_ic_avatar_b))
                                    .into(requireView().findViewById<ImageView>(R.id.ivMy_avatar))
                            },{
                                //do nothing
                            },{
                                //do nothing
                            })
                        // Tracked so that onStop cancels the local read together with the network
                        // requests.
                        mCompositeDisposable.add(disposable)
                    }
                }else{
                    // The name and avatar are cleared first, so stale values do not stay on screen
                    // while the ParentInfo request is running.
                    requireView().findViewById<TextView>(R.id.tvMy_name).text = ""
                    requireView().findViewById<ImageView>(R.id.ivMy_avatar).setImageResource(R.mipmap.my_ic_avatar_b)
                    getAllStudentData()
                }
            }else{
                // For any other type the collection row is hidden and the certification row shows
                // the certification label. The name and avatar then come from the server on every
                // resume, because this path has no local cache.
                requireView().findViewById<LinearLayout>(R.id.lyMy_collection).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.tvMy_phone).text = "TEL: ${SPUtil[activity!!,"user_mobile",""]}"
                requireView().findViewById<TextView>(R.id.tvMy_certification).text = "认证中心"
                requireView().findViewById<ImageView>(R.id.ivMy_certification).setImageResource(R.mipmap.my_ic_attestation)
                getAllData()
            }
        }else{
            // Logged out: fixed greeting, empty phone and the default avatar. The message dot
            // keeps whatever visibility it last had.
            requireView().findViewById<TextView>(R.id.tvMy_name).text = "家长您好"
            requireView().findViewById<TextView>(R.id.tvMy_phone).text = ""
            requireView().findViewById<ImageView>(R.id.ivMy_avatar).setImageResource(R.mipmap.my_ic_avatar_b)
        }
    }

    /**
     * Fetches the TeacherInfo profile. It caches the four auth values in SPUtil and updates the
     * name and avatar. No local user store is used here.
     */
    private fun getAllData(){
        val user_id = SPUtil[activity!!,"user_id",""]
        //md5加密
        val sign = user_id + "2" + "SIGN_SALT_PLACEHOLDER"
        // The sign is the MD5 of user_id, then the type "2", then a fixed suffix. For user_id "42"
        // the hashed input begins with "422". The server request carries the same id and type.
        val md5_sign = MD5.stringToMD5(sign)
        val map  = mutableMapOf(
            "id" to user_id,
            "type" to "2",
            "action" to "TeacherInfo",
            "sign" to md5_sign
        )
        // The request runs on a new thread and is observed on the main thread, so the view updates
        // inside the callback happen on the UI thread.
        mCompositeDisposable?.add(services.getDatas("GetInfo",map)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ s ->
                try {
                    // A body that is not valid JSON, or a missing "ret" or "userTeacherInfo" key,
                    // throws JSONException. The catch block only prints it and leaves the screen
                    // unchanged.
                    val result:JSONObject= JSONObject(s)
                    val code = result.getString("ret")
                    if ( code == "1"){
                        val data = result.getJSONObject("userTeacherInfo")
                        requireView().findViewById<TextView>(R.id.tvMy_name).text = data.getString("name")
                        // Stores each auth field as the raw string from the server, so any screen
                        // that reads it from SPUtil sees the value from the last successful fetch.
                        SPUtil.put(activity!!,"user_authState",data.getString("authState"))
                        SPUtil.put(activity!!,"user_authCard",data.getString("authCard"))
                        SPUtil.put(activity!!,"user_authCert",data.getString("authCert"))
                        SPUtil.put(activity!!,"user_authDegree",data.getString("authDegree"))
                        // The name is set once above and then replaced here with the greeting
                        // suffix when it is non-empty. The same rule is used on the other profile
                        // paths.
                        if (data.getString("name").isNullOrEmpty()){
                            requireView().findViewById<TextView>(R.id.tvMy_name).text = data.getString("name")
                        }else{
                            requireView().findViewById<TextView>(R.id.tvMy_name).text = String.format("%s,老师您好",data.getString("name"))
                        }
                        Glide.with(this@MyFragment)
                            .load(data.getString("pic"))
                            .apply(RequestOptions.circleCropTransform()
                                .placeholder(R.mipmap.my_ic_avatar_b)
                                .error(R.mipmap.my_ic_avatar_b))
                            .into(requireView().findViewById<ImageView>(R.id.ivMy_avatar))
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }, { throwable ->

            }))
    }

    /**
     * Fetches the ParentInfo profile with type "1", stores it locally and fills the name and
     * avatar. After a successful fetch, onResume reads from the local store instead.
     */
    private fun getAllStudentData(){
        val user_id = SPUtil[activity!!,"user_id",""]
        //md5加密
        val sign = user_id + "1" + "SIGN_SALT_PLACEHOLDER"
        // Same signing scheme as getAllData with type "1": MD5 of user_id + "1" + the fixed
        // suffix.
        val md5_sign = MD5.stringToMD5(sign)
        val map  = mutableMapOf(
            "id" to user_id,
            "type" to "1",
            "action" to "ParentInfo",
            "sign" to md5_sign
        )
        mCompositeDisposable?.add(services.getDatas("GetInfo",map)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ s ->
                try {
                    val result:JSONObject= JSONObject(s)
                    val code = result.getString("ret")
                    if ( code == "1"){
                        // Gson maps the nested object into UserData. type is then forced to "1"
                        // before saving, so the stored record carries the type of the path that
                        // fetched it.
                        val data = Gson().fromJson(result.optString("userParentInfo"), UserData::class.java)
                        data.type = "1"
                        // Takes the store again from the singleton rather than the field. It
                        // checks hasData again at callback time, to choose between insert and
                        // update and so avoid saving a second record.
                        val dataSource = UsersLocalDataSource.getInstance(activity!!, SchedulerProvider.getInstance())
                        if (!dataSource.hasData()){
                            dataSource.saveUser(data)
                        }else{
                            dataSource.updateUser(data)
                        }
                        if (data?.name?.isEmpty() != false){
                            requireView().findViewById<TextView>(R.id.tvMy_name).text = data?.name
                        }else{
                            requireView().findViewById<TextView>(R.id.tvMy_name).text = String.format("%s,家长您好",data?.name)
                        }
                        Glide.with(this@MyFragment)
                            .load(data?.pic)
                            .apply(RequestOptions.circleCropTransform()
                                .placeholder(R.mipmap.my_ic_avatar_b)
                                .error(R.mipmap.my_ic_avatar_b))
                            .into(requireView().findViewById<ImageView>(R.id.ivMy_avatar))
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }, { throwable ->

            }))
    }


    /**
     * Views that need a login send logged-out users to SelectLoginActivity. Settings, about, help
     * and contact open whether or not the user is logged in.
     */
    override fun onClick(v: View?) {
        when(v?.id){
            R.id.ivMy_message -> {
                if (SPUtil[activity!!,"app_login",false]){
                    startActivity(Intent(activity!!, MessageActivity::class.java))
                }else{
                    startActivity(Intent(activity!!, SelectLoginActivity::class.java))
                }
            }
            R.id.ivMy_setting -> {
                val intent = Intent(activity!!, SettingActivity::class.java)
                startActivity(intent)
            }
            //关于我们
            R.id.lyMy_about -> {
                val intent = Intent(activity!!, AboutActivity::class.java)
                startActivity(intent)
            }
            //认证中心/我的发布
            R.id.lyMy_certification -> {
                // For type "1" this row opens CollectActivity with the same label the row shows.
                // Other types open the certification flow.
                if (SPUtil[activity!!,"app_login",false]){
                    if (SPUtil[activity!!,"app_type","1"] == "1"){
                        val intent = Intent(activity!!, CollectActivity::class.java)
                        intent.putExtra("label","我的发布")
                        startActivity(intent)
                    }else{
                        startActivity(Intent(activity!!, CertificationStartActivity::class.java))
                    }
                }else{
                    startActivity(Intent(activity!!, SelectLoginActivity::class.java))
                }
            }
            //个人资料
           R.id. lyMy_data,R.id.ivMy_avatar -> {
               // Both the data row and the avatar open a profile screen that depends on the type:
               // DataActivity for type "1", TeacherDataActivity otherwise.
               if (SPUtil[activity!!,"app_login",false]){
                   if (SPUtil[activity!!,"app_type","1"] == "1"){
                       startActivity(Intent(activity!!, DataActivity::class.java))
                   }else{
                       startActivity(Intent(activity!!, TeacherDataActivity::class.java))
                   }
               }else{
                   startActivity(Intent(activity!!, SelectLoginActivity::class.java))
               }
            }
            //接单纪录/我的订单
            R.id.lyMy_order -> {
               if (SPUtil[activity!!,"app_login",false]){
                   val intent = Intent(activity!!, OrderActivity::class.java)
                   // OrderActivity reads the "type" extra: "student" for app type "1", "teacher"
                   // for any other value.
                   if (SPUtil[activity!!,"app_type","1"] == "1"){
                       intent.putExtra("type","student")
                   }else{
                       intent.putExtra("type","teacher")
                   }
                   startActivity(intent)
               }else{
                   startActivity(Intent(activity!!, SelectLoginActivity::class.java))
               }
            }
            //帮助反馈
            R.id.lyMy_help -> {
                val intent = Intent(activity!!, HelpActivity::class.java)
                startActivity(intent)
            }
            //我的收藏
            R.id.lyMy_collection -> {
               // Reuses CollectActivity, told apart from the certification row's case only by the
               // "label" extra.
               if (SPUtil[activity!!,"app_login",false]){
                   val intent = Intent(activity!!, CollectActivity::class.java)
                   intent.putExtra("label","我的收藏")
                   startActivity(intent)
               }else{
                   startActivity(Intent(activity!!, SelectLoginActivity::class.java))
               }
            }
            //联系我们
            R.id.lyMy_contact -> {
                val intent = Intent(activity!!, ContactActivity::class.java)
                startActivity(intent)
            }
        }
    }

    /**
     * Shows the message dot only when "ret" is "1" and "msgState" is "1". Any other ret, a JSON
     * error or a request error hides it.
     */
    private fun getMessageStatus(){

        val user_id = SPUtil[activity!!,"user_id",""]
        //md5加密
        val sign = user_id + "SIGN_SALT_PLACEHOLDER"
        // Unlike the profile calls, this sign has no type: it is the MD5 of user_id followed
        // directly by the fixed suffix.
        val md5_sign = MD5.stringToMD5(sign)
        val map = mutableMapOf(
            "id" to user_id,
            "action" to "GetMessageTips",
            "sign" to md5_sign
        )
        mCompositeDisposable?.add(services.getDatas("GetInfo",map)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({s->
                try {
                    val result:JSONObject= JSONObject(s)
                    val code = result.getString("ret")
                    if ( code == "1"){
                        if (result.getString("msgState") == "1"){
                            requireView().findViewById<ImageView>(R.id.ivMy_message_red).visibility = View.VISIBLE
                        }else{
                            requireView().findViewById<ImageView>(R.id.ivMy_message_red).visibility = View.GONE
                        }
                    }else{
                        requireView().findViewById<ImageView>(R.id.ivMy_message_red).visibility = View.GONE
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    // Hides the dot after a parse failure as well, so a broken response never
                    // leaves an old unread marker on screen.
                    requireView().findViewById<ImageView>(R.id.ivMy_message_red).visibility = View.GONE
                }
            }, {
                // A network or server error also hides the dot, so every outcome of the request
                // sets the dot one way or the other.
                throwable->
                requireView().findViewById<ImageView>(R.id.ivMy_message_red).visibility = View.GONE
            }))

    }



}
