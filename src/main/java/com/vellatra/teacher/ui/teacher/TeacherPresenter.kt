/*
 * Sends each teacher request as a signed form to the GetInfo endpoint and turns the JSON reply
 * into view callbacks. Each call builds a parameter map with an action name and an MD5 sign over
 * some of its parameters plus a fixed suffix. The request runs on a new thread and its result is
 * delivered on the main thread. All subscriptions go into one CompositeDisposable, which stop
 * clears so pending replies no longer reach the view. A reply counts as success only when its ret
 * field is the string "1".
 */
package com.vellatra.teacher.ui.teacher

import com.google.gson.Gson
import com.vellatra.teacher.base.HttpRetrofit
import com.vellatra.teacher.base.HttpService
import com.vellatra.teacher.model.TeacherDetail
import com.vellatra.teacher.utils.MD5
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import org.json.JSONException
import org.json.JSONObject

class TeacherPresenter(private val view: TeacherContract.View?):   TeacherContract.Presenter
{
    // Holds every in-flight request; stop calls clear rather than dispose, so later calls can
    // still add to it.
    private var mCompositeDisposable: CompositeDisposable? = null

    init
    {
        // Registers with the view first; if the view is null, every later callback is skipped
        // through the safe calls.
        view?.setPresenter(this)

        mCompositeDisposable = CompositeDisposable()
    }

    override fun start()
    {

    }

    override fun stop()
    {
        if (mCompositeDisposable != null)
        {
            if (!mCompositeDisposable!!.isDisposed)
            {
                mCompositeDisposable!!.clear()
            }
        }
    }

    override fun getTeacherDetail(tId: String,uId:String)
    {
        val service = HttpRetrofit.getStringRetrofit().create(HttpService::class.java)
        // The sign hashes tId, then uId, then the suffix; for example, tId "7" and uId "3" hash
        // "73" followed by the suffix.
        val map: MutableMap<String, String> = mutableMapOf("sign" to MD5.stringToMD5(tId+uId+"SIGN_SALT_PLACEHOLDER"), "tId" to tId, "uId" to uId, "action" to "TeacherInfoDetail")
        mCompositeDisposable?.add(
                service.getDatas("GetInfo", map)
                        .subscribeOn(Schedulers.newThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ s -> try
                        {
                            val jsonObject= JSONObject(s)
                            val code = jsonObject.getString("ret")
                            // Only a ret of "1" updates the view; any other value leaves it
                            // unchanged and shows no error.
                            if(code == "1"){
                                // The whole reply is mapped onto TeacherDetail, so its fields are
                                // read from the top-level JSON keys.
                                val teacherDetail  = Gson().fromJson(s, TeacherDetail::class.java)
                                view?.setDataView(teacherDetail)
                            }
                        } catch(e: JSONException)
                        {
                            e.printStackTrace()
                            // Reached when the reply is not JSON or has no ret key; getString
                            // throws in both cases.
                            view?.error("加载失败")
                        } }, { _-> view?.error("加载失败") }, { -> }))
    }

    override fun addTeacherCollect(tId: String, uId:String, type: String)
    {
        val service = HttpRetrofit.getStringRetrofit().create(HttpService::class.java)
        // The sign order here is uId, tId, type and then the suffix, and uId is sent under the key
        // id.
        val map: MutableMap<String, String> = mutableMapOf("sign" to MD5.stringToMD5(uId+tId+type+"SIGN_SALT_PLACEHOLDER"), "tId" to tId, "id" to uId, "type" to type, "action" to "Fav")
        mCompositeDisposable?.add(
                service.getDatas("GetInfo", map)
                        .subscribeOn(Schedulers.newThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ s ->
                            // malformed JSON throws here and ends in the error branch
                            if (JSONObject(s).getString("ret") != "1") view?.error("操作失败")
                        }, { _-> view?.error("操作失败") }, { -> }))
    }

    override fun removeTeacherCollect(tId: String, uId: String, type: String)
    {

    }

    override fun applyTeacher(tId: String, id: String, type: String) {
        val service = HttpRetrofit.getStringRetrofit().create(HttpService::class.java)
        // Same sign layout as the collect call: id, tId, type, then the suffix.
        val map: MutableMap<String, String> = mutableMapOf("sign" to MD5.stringToMD5(id+tId+type+"SIGN_SALT_PLACEHOLDER"), "tId" to tId, "id" to id, "type" to type, "action" to "TeacherApply")
        mCompositeDisposable?.add(
                service.getDatas("GetInfo", map)
                        .subscribeOn(Schedulers.newThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ s -> try
                        {
                            val jsonObject= JSONObject(s)
                            val code = jsonObject.getString("ret")
                            if(code == "1"){
                                view?.toApplySuccessful()
                            }
                            else{

                                // Passes the server's msg text through; if msg is missing,
                                // getString throws and the catch below reports the generic
                                // apply-failure text instead.
                                view?.toApplyError(jsonObject.getString("msg"))

                            }
                        } catch(e: JSONException)
                        {
                            e.printStackTrace()
                            view?.toApplyError("申请失败")
                        } }, { _->
                            view?.toApplyError("申请失败")
                        }, { -> }))
    }

    override fun cancelTeacher(tId: String, id: String, type: String) {
        val service = HttpRetrofit.getStringRetrofit().create(HttpService::class.java)
        // Same sign layout as applyTeacher; only the action value differs.
        val map: MutableMap<String, String> = mutableMapOf("sign" to MD5.stringToMD5(id+tId+type+"SIGN_SALT_PLACEHOLDER"), "tId" to tId, "id" to id, "type" to type, "action" to "TeacherCancel")
        mCompositeDisposable?.add(
                service.getDatas("GetInfo", map)
                        .subscribeOn(Schedulers.newThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ s -> try
                        {
                            val jsonObject= JSONObject(s)
                            val code = jsonObject.getString("ret")
                            if(code == "1"){
                                // Success and every failure path all call toApplyCancel with
                                // different text, so the view can tell the outcomes apart only by
                                // the message string.
                                view?.toApplyCancel("取消申请成功")
                            }
                            else{
                                view?.toApplyCancel("取消申请失败")

                            }
                        } catch(e: JSONException)
                        {
                            e.printStackTrace()
                            view?.toApplyCancel("取消申请失败")

                        } }, { _->
                            view?.toApplyCancel("取消申请失败")
                        }, { -> }))
    }

}
