/*
 * Hosts the app's four bottom tabs, keeping one fragment instance per tab in frameLayout and
 * switching by hiding the previous one and adding or showing the next, while highlighting the
 * matching icon and label. Tab fragments call back through onFragmentInteraction, which switches
 * tabs and then forwards filters, address prompts or resets to teacherFragment and
 * studentFragment. At startup it registers a receiver for in-app broadcasts, starts
 * LocationService and may ask the server whether to show a protocol dialog. The receiver later
 * stores the located address, pushes the city into three fragments and stops the service. Both
 * network calls subscribe on a new thread, deliver on the main thread and are held in one
 * CompositeDisposable that onDestroy clears.
 */
package com.vellatra.teacher.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.KeyEvent
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.umeng.analytics.MobclickAgent
import com.vellatra.teacher.R
import com.vellatra.teacher.removeLastWord
import com.vellatra.teacher.showToast
import com.vellatra.teacher.base.HttpRetrofit
import com.vellatra.teacher.base.HttpService
import com.vellatra.teacher.model.MessageModel
import com.vellatra.teacher.notification.NotificationHelper
import com.vellatra.teacher.services.LocationService
import com.vellatra.teacher.ui.main.MainFragment
import com.vellatra.teacher.ui.main.MyFragment
import com.vellatra.teacher.ui.main.StudentFragment
import com.vellatra.teacher.ui.main.TeacherFragment
import com.vellatra.teacher.ui.my.HelpDetailActivity
import com.vellatra.teacher.utils.MD5
import com.vellatra.teacher.utils.ProtocolDialog
import com.vellatra.teacher.utils.SPUtil
import com.vellatra.teacher.utils.ShowMainAddressDialog

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import kotlinx.android.synthetic.main.activity_main.*

import org.json.JSONException
import org.json.JSONObject

class MainActivity : AppCompatActivity(), View.OnClickListener, MainFragment.OnMainInteractionListener, StudentFragment.OnStudentInteractionListener, TeacherFragment.OnTeacherInteractionListener {

    /**
     * Created and registered in onCreate and unregistered in onDestroy.
     */
    private lateinit var mNotificationReceiver: Notification2Receiver

    /**
     * Maps each bottom-bar item to its changeN method; the when has no else branch, so clicks from
     * any other view do nothing.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.lyMain_main -> {
                change0()
            }
            R.id.lyMain_teacher -> {
                change1()
            }
            R.id.lyMain_studio -> {
                change2()
            }
            R.id.lyMain_my -> {
                change3()
            }
        }
    }

    /**
     * Sent as the request type and mixed into the sign; the receiver sets it to an empty string
     * when a message is opened, after which getNotificationData still sends requests but never
     * posts a notification, because its check needs a non-empty type.
     */
    private var notificationType = "1"
    /**
     * Starts at "1" and becomes "2" either through a "通知" interaction with text "2" or after the
     * first notification of the day; nothing sets it back to "1".
     */
    private var notificationState = "1"

    /**
     * type, text and index are stored before dispatch because mRunnable reads them about 200 ms
     * later. For "通知", a text of "2" sets notificationState to "2", and getNotificationData then
     * returns at once for the rest of this activity's life.
     */
    override fun onFragmentInteraction(type: String, index: Int, text: String) {
        this.type = type
        this.text = text
        this.index = index
        when (type) {
            "通知" -> {
                if (text == "2")
                    notificationState = text
                getNotificationData()
            }

            "地址" -> {
                mAddressDialog?.showDialog()
            }
            "区域", "科目", "高校" -> {
                // Switching first makes sure teacherFragment is added or shown; the filter itself
                // is applied by mRunnable 200 ms later, since commit() does not run the
                // transaction immediately.
                change1()
                mHandler.postDelayed(mRunnable, 200)
            }
            "找学生" -> {
                change2()
                studentFragment.setNothing()
            }
            "找老师" -> {
                change1()
                teacherFragment.setNothing()
            }
        }
    }

    /**
     * Holds both request subscriptions; clear() in onDestroy disposes them so no result handler
     * runs after the activity is destroyed.
     */
    private var mCompositeDisposable: CompositeDisposable? = null

    /**
     * Index into fragments of the tab currently shown; it starts at 0 because onCreate puts
     * mainFragment in frameLayout first.
     */
    private var lastSelectedPosition: Int = 0
    /**
     * A var because onCreate may replace it with a new instance before fragments is built; the
     * other three tab fragments are created once with the activity.
     */
    private var mainFragment = MainFragment()
    private val studentFragment = StudentFragment()
    private val teacherFragment = TeacherFragment()
    private val myFragment = MyFragment()
    //存放碎片对象的集合
    private var fragments: Array<Fragment>? = null

    /**
     * Time of the last back press that showed the exit toast; 0 means none yet.
     */
    private var exitTime: Long = 0L

    private var mAddressDialog: ShowMainAddressDialog? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        //5.0 全透状态栏
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val decorView = window.decorView
            decorView.systemUiVisibility = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {//6.0及以上
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR//设置状态栏黑色字体
            } else {
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            }
            window.statusBarColor = Color.TRANSPARENT
        }

        // Must exist before protocolDialog runs below, because that method adds its request
        // through a safe call and the request would be dropped if this were still null.
        mCompositeDisposable = CompositeDisposable()

        mAddressDialog = ShowMainAddressDialog(this)
        mAddressDialog?.createDialog(flMain)
        // The chosen city is saved under app_select_city and pushed to all three list fragments,
        // the same key and calls the address broadcast uses.
        mAddressDialog?.mOnMainAddressDialog = object : ShowMainAddressDialog.OnMainAddressListener {
            override fun onConfirm(city: String) {
                SPUtil.put(this@MainActivity, "app_select_city", city)
                mainFragment.setAddress(city)
                studentFragment.setAddress(city)
                teacherFragment.setAddress(city)
            }
        }

        val intentFilter = IntentFilter()
        intentFilter.addAction("android.intent.action.MY_NOTIFICATION_BROADCAST")
        mNotificationReceiver = Notification2Receiver()
        // RECEIVER_NOT_EXPORTED keeps other apps from delivering this action; registration happens
        // before LocationService is started below.
        ContextCompat.registerReceiver(this, mNotificationReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED)

        // Both branches place mainFragment in frameLayout as the visible first tab, matching
        // lastSelectedPosition 0.
        if (savedInstanceState != null) {
            supportFragmentManager.beginTransaction().replace(R.id.frameLayout, mainFragment).commit()
        } else {
            mainFragment = MainFragment()
            supportFragmentManager.beginTransaction().add(R.id.frameLayout, mainFragment).commit()
        }
        //初始化碎片集合
        fragments = arrayOf(
                mainFragment, teacherFragment, studentFragment, myFragment)

        // Returns without a request when app_private_protocol is already "1".
        protocolDialog()

        //启动定位
        startService(Intent(this, LocationService::class.java))

        // Listeners are attached only after fragments is built, since changeView dereferences it
        // with !!; the array order 0 main, 1 teacher, 2 student, 3 my must match the indices
        // passed by change0 to change3.
        lyMain_main.setOnClickListener(this)
        lyMain_teacher.setOnClickListener(this)
        lyMain_studio.setOnClickListener(this)
        lyMain_my.setOnClickListener(this)
    }

    override fun onResume() {
        super.onResume()
        // Paired with the onPause call so the analytics agent sees each resume and pause of this
        // screen.
        MobclickAgent.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }


    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(mNotificationReceiver)
        mCompositeDisposable?.clear()
    }

    /**
     * Back is consumed here rather than popping the fragment back stack: a second press within
     * 2000 ms finishes the activity. For example, presses at t and t+1500 ms exit, while presses
     * at t and t+2500 ms show the toast twice.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (System.currentTimeMillis() - exitTime > 2000) {//两次按键间隔大于2秒时提示
                showToast(this, "再按一次退出程序")
                exitTime = System.currentTimeMillis()
            } else {
                finish()
            }
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Each changeN switches fragments first, then resets all four tab items to normal and colours
     * only its own item, so exactly one item is highlighted.
     */
    private fun change0() {
        changeView(0)
        defaultView()
        ivMain_main.setImageResource(R.mipmap.ic_index_select)
        tvMain_main.setTextColor(resources.getColor(R.color.colorAccent))
    }

    private fun change1() {
        changeView(1)
        defaultView()
        ivMain_teacher.setImageResource(R.mipmap.ic_teacher_select)
        tvMain_teacher.setTextColor(resources.getColor(R.color.colorAccent))
    }

    private fun change2() {
        changeView(2)
        defaultView()
        ivMain_studio.setImageResource(R.mipmap.ic_student_select)
        tvMain_studio.setTextColor(resources.getColor(R.color.colorAccent))
    }

    private fun change3() {
        changeView(3)
        defaultView()
        ivMain_my.setImageResource(R.mipmap.ic_my_select)
        tvMain_my.setTextColor(resources.getColor(R.color.colorAccent))
    }

    private fun defaultView() {
        ivMain_main.setImageResource(R.mipmap.ic_index_normal)
        ivMain_my.setImageResource(R.mipmap.ic_my_normal)
        ivMain_teacher.setImageResource(R.mipmap.ic_teacher_normal)
        ivMain_studio.setImageResource(R.mipmap.ic_student_normal)

        tvMain_main.setTextColor(resources.getColor(R.color.text_black))
        tvMain_my.setTextColor(resources.getColor(R.color.text_black))
        tvMain_teacher.setTextColor(resources.getColor(R.color.text_black))
        tvMain_studio.setTextColor(resources.getColor(R.color.text_black))
    }

    //点击切换fragment方法
    private fun changeView(position: Int) {
        // Tapping the current tab does nothing. From tab 0, tapping 1 hides mainFragment and adds
        // teacherFragment the first time; later returns to 1 only show it again.
        if (lastSelectedPosition != position) {
            val fragmentManager = supportFragmentManager
            //开启事务
            val transaction = fragmentManager.beginTransaction()
            //hide():隐藏当前的fragment。将显示的fragment设置为隐藏的fragment。否则会重叠。
            transaction.hide(fragments!![lastSelectedPosition])
            //判断集合里面的碎片是否已经被添加，否则就add到事务里面
            if (!fragments!![position].isAdded) {
                transaction.add(R.id.frameLayout, fragments!![position])
            }else{//已经被添加了，就让事务显示被点击的碎片
                transaction.show(fragments!![position])
            }
            //将事务添加到回退栈
            transaction.addToBackStack(null)
            transaction.commit()
        }
        //将上一次的位置设置为当前的位置
        lastSelectedPosition = position
    }

    /*通知未读数据*/
    private fun getNotificationData() {
        // Once notificationState is "2", either from the caller or after today's notification, no
        // request is sent.
        if (notificationState == "2") {
            return
        }
        // A missing user_id falls back to "0", so the request is still sent with id "0".
        val userId = SPUtil.get(this, "user_id", "0")
        // The sign covers the user id, the fixed "130", the current notificationType and a fixed
        // string constant, so clearing notificationType also changes the sign.
        val sign = MD5.stringToMD5(userId + "130" + notificationType + "YOUR_SIGN_SALT")
        // Only the first page of up to 30 messages is requested.
        val map = mutableMapOf("sign" to sign,
                "id" to userId,
                "page" to "1",//当前页
                "pageCount" to "30",
                "type" to notificationType,
                "action" to "GetMessageList")
        val retrofitService = HttpRetrofit.getStringRetrofit().create(HttpService::class.java)

        // JSON and null errors in the result are caught and printed, and the empty error Consumer
        // drops network failures without retrying.
        mCompositeDisposable?.add(retrofitService.getDatas("GetInfo", map)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer { result ->
                    try {
                        val jsonObject = JSONObject(result!!)
                        if (jsonObject.getString("ret") == "1") {//成功
                            // If messageInfoList is missing, optString returns "" and Gson yields
                            // null, so isNotEmpty below throws a NullPointerException that the
                            // catch absorbs.
                            val messageList = Gson().fromJson<ArrayList<MessageModel>>(jsonObject.optString("messageInfoList"), object : TypeToken<ArrayList<MessageModel>>() {}.type)
                            val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
                            val calendar = Calendar.getInstance()
                            val date = dateFormat.format(calendar.time)

                            // Compares today's yyyy-MM-dd string with the last stored notification
                            // day, so at most one notification is posted per calendar day, even
                            // across restarts.
                            val isCurrentDay = date == SPUtil.get(this, "app_today_date", "2012-12-12")
                            if (messageList.isNotEmpty() && notificationType.isNotEmpty() && notificationState == "1" && !isCurrentDay) { // 每天第一次通知有数据时提示
                                notificationState = "2"
                                SPUtil.put(this, "app_today_date", date)
                                val notificationHelper = NotificationHelper(this)
                                // Only the last element of the returned list is shown; posting
                                // under a fixed id replaces any earlier notification with that id.
                                val notification = notificationHelper.getNotification(messageList[messageList.size - 1])
                                notificationHelper.notify(291, notification)
                            }
                        }

                    } catch (e: JSONException) {
                        e.printStackTrace()
                    } catch (e: NullPointerException) {
                        e.printStackTrace()
                    }
                }, Consumer { }))
    }


    /**
     * Requests PrivacyConfig and shows ProtocolDialog with startUrlStr when the response has ret
     * "1" and state "1"; nothing in this method stores "1" under app_private_protocol, so each
     * onCreate repeats the request.
     */
    private fun protocolDialog() {
        val protocol = SPUtil.get(this, "app_private_protocol", "0")
        if (protocol == "1") {
            return
        }

        val map: MutableMap<String, String> = LinkedHashMap()
        // Unlike the message request, this sign is built from the constant alone, with no user id.
        val sign = MD5.stringToMD5("YOUR_SIGN_SALT")
        map["sign"] = sign
        map["action"] = "PrivacyConfig"
        val retrofitService = HttpRetrofit.getStringRetrofit().create(HttpService::class.java)

        // 发送一个订阅事件
        mCompositeDisposable?.add(retrofitService.getDatas("GetInfo", map)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer { result ->
                try {
                    val jsonObject = JSONObject(result!!)
                    // getString throws JSONException when ret, state or startUrlStr is missing;
                    // the catch below prints it and no dialog is shown.
                    if (jsonObject.getString("ret") == "1") {//成功
                        val state = jsonObject.getString("state")
                        if (state == "1"){
                            val urlStr = jsonObject.getString("startUrlStr")
                            // 使用该对话框
                            val privacyDialog = ProtocolDialog.newInstance(urlStr)
// 显示对话框
                            privacyDialog.show(supportFragmentManager, "protocol")
                        }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                } catch (e: NullPointerException) {
                    e.printStackTrace()
                }
            }, Consumer { }))
    }

    /**
     * Written by onFragmentInteraction and read by mRunnable after its delay; a second interaction
     * within those 200 ms overwrites them, so the runnable applies only the latest values.
     */
    private var type: String? = null
    private var text: String? = null
    private var index: Int? = null
    /**
     * Handler() without arguments binds to the creating thread's looper, here the main thread, so
     * mRunnable runs on the UI thread.
     */
    private val mHandler = Handler()
    /**
     * The !! operators rely on onFragmentInteraction having set text and index before posting this
     * runnable; any other type value does nothing.
     */
    private val mRunnable = Runnable {
        when (type) {
            "区域" -> {
                teacherFragment.setArea(text!!, index!!)
            }
            "科目" -> {
                teacherFragment.setSubject(text!!, index!!)
            }
            "高校" -> {
                teacherFragment.setHighSchool(text!!, index!!)
            }
        }
    }



    /**
     * An inner class so it can reach the activity's fragments, notificationType and
     * SharedPreferences.
     */
    inner class Notification2Receiver : BroadcastReceiver() {

        override fun onReceive(context: Context?, intent: Intent?) {
            // Only the type extras "message" and "address" are handled; anything else is ignored.
            when (intent?.getStringExtra("type")) {
                "message" -> {
                    // Clearing the type stops later daily notifications; a missing data extra then
                    // throws TypeCastException inside onReceive before the detail screen is
                    // opened.
                    notificationType = ""
                    val intentMessage = Intent(context, HelpDetailActivity::class.java)
                    intentMessage.putExtra("message", intent?.getParcelableExtra<MessageModel>("data")
                            ?: throw TypeCastException("null cannot be cast to non-null type com.vellatra.teacher.model.MessageModel"))
                    intentMessage.putExtra("type", "message")
                    context?.startActivity(intentMessage)
                }

                "address" -> {
                    // msg must hold at least six entries, indexed 0 to 5 as used below; a shorter
                    // array throws ArrayIndexOutOfBoundsException.
                    val data = intent?.getStringArrayExtra("msg")
                    if (data != null) {
                        // data[0] and data[1] are each stored twice, under an Address_ key and an
                        // N_ key, after passing through removeLastWord; entries 2 to 5 are stored
                        // as received.
                        val editor = getSharedPreferences("share_data", Context.MODE_PRIVATE).edit()
                        editor.putString("Address_AdminArea", removeLastWord(data[0]))
                        editor.putString("Address_Locality", removeLastWord(data[1]))
                        editor.putString("Address_SubLocality", data[2])
                        editor.putString("Address_latitude", data[3])
                        editor.putString("Address_longitude", data[4])
                        editor.putString("Address_Thoroughfare", data[5])
                        editor.putString("N_Locality", removeLastWord(data[1]))
                        editor.putString("N_Area", removeLastWord(data[0]))
                        editor.apply()
                        // The value from data[1] becomes the selected city and is pushed to the
                        // three list fragments, the same path the address dialog's onConfirm uses.
                        SPUtil.put(this@MainActivity, "app_select_city", removeLastWord(data[1]))
                        mainFragment.setAddress(removeLastWord(data[1]))
                        studentFragment.setAddress(removeLastWord(data[1]))
                        teacherFragment.setAddress(removeLastWord(data[1]))
                        val intent = Intent(this@MainActivity, LocationService::class.java)
                        // Ends the location service once one address has been stored.
                        stopService(intent)
                    }
                }
            }

        }

    }

}
