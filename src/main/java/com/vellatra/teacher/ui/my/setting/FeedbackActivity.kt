/*
 * Feedback screen: the user types a message, may attach a picture, and submits both as a signed
 * multipart form. Tapping the image asks for storage and camera permissions, then a bottom sheet
 * offers the camera (doTakePhoto) or the picker (Crop.pickImage). Either result reaches
 * onActivityResult and goes through beginCrop. handleCrop then stores the cropped file's path in
 * mAvatarPath and previews it. On submit that image is encoded by BitmapUtil and the form is
 * posted off the main thread; a ret of "1" in the JSON reply closes the screen.
 */
package com.vellatra.teacher.ui.my.setting

import android.Manifest
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.vellatra.teacher.R
import com.vellatra.teacher.base.BaseActivity
import com.vellatra.teacher.base.HttpRetrofit
import com.vellatra.teacher.base.HttpService
import com.vellatra.teacher.showToast
import com.vellatra.teacher.utils.BitmapUtil
import com.vellatra.teacher.utils.MD5
import com.vellatra.teacher.utils.SPUtil
import com.vellatra.teacher.weight.crop.Crop

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.File

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import org.json.JSONException
import org.json.JSONObject
import org.reactivestreams.Subscriber
import org.reactivestreams.Subscription

import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.EasyPermissions

class FeedbackActivity: BaseActivity(), View.OnClickListener {
    /**
     * Bottom sheet created on first use in showAvatarDialog and reused for later taps.
     */
    private var dialog: BottomSheetDialog? = null
    /**
     * Crop source: the camera's MediaStore target or the picked image. It is kept as a field
     * because the camera result may arrive without an Intent.
     */
    private var mOutPutFileUri: Uri? = null
    /**
     * Path of the cropped image, set only by a successful crop; null or empty on submit means no
     * image part is sent.
     */
    private var mAvatarPath: String? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<ImageView>(R.id.ivFeedback_back).setOnClickListener(this)
        findViewById<Button>(R.id.btnFeedback_submit).setOnClickListener(this)
        findViewById<ImageView>(R.id.ivFeedback_image).setOnClickListener(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, result: Intent?) {
        super.onActivityResult(requestCode, resultCode, result)
        // Picker and crop results need the returned Intent. Request 129, the camera launch from
        // takePhoto, is checked in both branches because its source comes from mOutPutFileUri, not
        // from the Intent.
        if (result != null) {
            when(requestCode) {
                Crop.REQUEST_PICK -> {
                    if (resultCode == RESULT_OK) {
                        mOutPutFileUri = result.data
                        beginCrop(mOutPutFileUri!!)
                    }
                }
                Crop.REQUEST_CROP -> {
                    handleCrop(resultCode, result)
                }
                129 -> {
                    if (resultCode == RESULT_OK && mOutPutFileUri != null) beginCrop(mOutPutFileUri!!)
                }
            }
        } else {
            if (requestCode == 129 && resultCode == RESULT_OK && mOutPutFileUri != null) {
                beginCrop(mOutPutFileUri!!)
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwarding lets EasyPermissions run the @AfterPermissionGranted(548) method once all
        // requested permissions are granted.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    override fun getContentViewId(): Int = R.layout.activity_feedback

    override fun onClick(v: View?) {
        when(v?.id) {
            R.id.ivFeedback_back -> {
                finish()
            }
            R.id.ivFeedback_image -> {
                methodRequiresTwoPermission()
            }
            R.id.btnFeedback_submit -> {
                val et = findViewById<EditText>(R.id.etFeedback)
                // At least 10 characters are required: a 10-character message is sent, while 9
                // shows the prompt below.
                if (et.text.length > 9) {
                    val service = HttpRetrofit.getStringRetrofit().create(HttpService::class.java)
                    val mark = et.text.toString()
                    var imgData = ""
                    val id = SPUtil.get(this,"user_id", "")
                    val appType = SPUtil.get(this, "app_type", "1")
                    // 判断头像是否为空, 为空则为"", 不为空则转化成string再上传;
                    if (!mAvatarPath.isNullOrEmpty()) {
                        imgData = BitmapUtil.bitmapToString(mAvatarPath!!)
                    }
                    val src = "Android"
                    val key = "YOUR_SIGN_KEY"
                    // MD5 over id, message, src, app type and key concatenated in that order. For
                    // example, id "7", mark "hello world" and type "1" hash "7hello worldAndroid1"
                    // plus the key. The same values also go out as separate parts, and reordering
                    // the concatenation changes the hash.
                    val sign = MD5.stringToMD5(id+mark+src+appType+key)
                    val body = MultipartBody.Builder().setType(MultipartBody.FORM)
                    // The imgdata part is added only when encoding produced text, so feedback
                    // without a picture has no image part.
                    if (imgData.isNotEmpty()) {
                        body.addFormDataPart("imgdata", null, RequestBody.create(MediaType.parse("multipart/form-data"), imgData))
                    }
                    body.addFormDataPart("sign", sign)
                    body.addFormDataPart("mark", mark)
                    body.addFormDataPart("src", src)
                    body.addFormDataPart("id", id)
                    body.addFormDataPart("type", appType)
                    body.addFormDataPart("action", "Feedback")
                    // The form is passed as its list of parts. The request runs on a new thread,
                    // and callbacks are delivered on the main thread, where the toasts and finish
                    // must run.
                    service.getFileData("GetInfo", body.build().parts())
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : Subscriber<String> {

                        private var subscription: Subscription? = null

                        override fun onSubscribe(s: Subscription?) {
                            // Requests up to 10 items, though onNext cancels after handling the
                            // first reply.
                            s?.request(10)
                            subscription = s
                        }

                        override fun onError(t: Throwable?) {
                            showToast(this@FeedbackActivity, "反馈失败")
                        }

                        override fun onNext(t: String?) {
                            try {
                                // A ret of "1" means success and closes the screen; any other ret
                                // shows the failure toast. A body that cannot be parsed or is null
                                // is only logged, with no toast.
                                val obj = JSONObject(t!!)
                                val ret = obj.getString("ret")
                                if (ret == "1") {
                                    showToast(this@FeedbackActivity, "反馈成功")
                                    finish()
                                } else {
                                    showToast(this@FeedbackActivity, "反馈失败")
                                }
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            } catch (e: NullPointerException) {
                                e.printStackTrace()
                            }
                            subscription?.cancel()
                        }

                        override fun onComplete() {
                        }

                    })
                } else {
                    showToast(this, "请输入10个字以上的反馈信息")
                }
            }
        }
    }

    /**
     * When request 548 ends with everything granted, EasyPermissions calls this again; it then
     * finds the permissions held and opens the dialog.
     */
    @AfterPermissionGranted(548)
    private fun methodRequiresTwoPermission() {
        val perms = arrayOf(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA,
        )
        if (EasyPermissions.hasPermissions(this, *perms)) {
            showAvatarDialog()
        } else {
            EasyPermissions.requestPermissions(this, "申请个权限", 548, *perms)
        }
    }

    private fun showAvatarDialog() {
        // Views and listeners are wired only on first creation; later calls just show the same
        // dialog.
        if (dialog == null) {
            dialog = BottomSheetDialog(this)
            val view = LayoutInflater.from(this)
                .inflate(R.layout.view_avatar, findViewById(R.id.rlTeacherData_top), false)
            dialog?.setContentView(view)
            val tvSingle_Top = view.findViewById<TextView>(R.id.tvSingle_Top)
            val tvSingle_center = view.findViewById<TextView>(R.id.tvSingle_center)
            val tvSingle_bottom = view.findViewById<TextView>(R.id.tvSingle_bottom)
            tvSingle_bottom.visibility = View.GONE
            view.findViewById<TextView>(R.id.tvSingle_cancel).setOnClickListener(object: View.OnClickListener {
                override fun onClick(v: View?) {
                    dialog?.dismiss()
                }
            })

            tvSingle_center.setOnClickListener(object: View.OnClickListener {
                override fun onClick(v: View?) {
                    Crop.pickImage(this@FeedbackActivity)
                    dialog?.dismiss()
                }

            })

            tvSingle_Top.setOnClickListener(object: View.OnClickListener {
                override fun onClick(v: View?) {
                    doTakePhoto()
                    dialog?.dismiss()
                }
            })
        }
        dialog?.show()
    }

    private fun doTakePhoto() {
        try {
            // Inserts an empty JPEG entry into external MediaStore images to get a content Uri for
            // the camera to write into. It is kept in mOutPutFileUri so the 129 result can crop
            // it. If the insert throws, the error is only logged and the camera is not opened.
            val values = ContentValues(1)
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            mOutPutFileUri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            takePhoto(mOutPutFileUri)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun takePhoto(mOutPutFileUri: Uri?) {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // Grants the camera app read and write access to the output Uri; the parameter shadows the
        // field of the same name.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        if (mOutPutFileUri != null) {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, mOutPutFileUri)
        }
        startActivityForResult(intent, 129)
    }

    private fun handleCrop(resultCode: Int, result: Intent?) {
        if (resultCode == RESULT_OK) {
            val output = Crop.getOutput(result)
            // The crop output's path is kept for submit, and the image view shows it, using the
            // add-photo image while loading or on error.
            mAvatarPath = output.path
            Glide.with(this).load(mAvatarPath).apply(RequestOptions.noTransformation().placeholder(R.mipmap.my_ic_photo_add).error(R.mipmap.my_ic_photo_add)).into(findViewById<ImageView>(R.id.ivFeedback_image))
        } else if (resultCode == 404) {
            val msg = Crop.getError(result).message
            showToast(this, msg!!)
        }
    }

    private fun beginCrop(source: Uri) {
        // Crops are written to YaQi/Image under the app's external files directory, which is
        // created on first use.
        val directory =
            getExternalFilesDir(null).toString() + "/YaQi/Image"
        val file = File(directory)
        if (!file.exists()) {
            file.mkdirs()
        }
        // The millisecond timestamp keeps file names apart, e.g. yaqi12345.jpg. The crop is
        // requested with a 1:1 aspect and a maximum size of 480 by 480.
        val outputUri = Uri.fromFile(File(file, "yaqi" + System.currentTimeMillis() + ".jpg"))
        Crop.of(source, outputUri)
            .withAspect(1, 1)
            .withMaxSize(480, 480)
            .start(this)
    }
}
