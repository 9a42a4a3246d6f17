/*
 * Displays the teacher's avatar and lets the user replace it or save it from a bottom sheet. The
 * more button checks storage and camera permissions through EasyPermissions before the sheet
 * appears. Taking a photo and picking one from the gallery both lead to beginCrop. The crop result
 * returns through onActivityResult to handleCrop, which stores the new file path in path, shows it
 * and sets it as this activity's result under avatar_path, the same key the starting intent uses.
 * Saving loads path with Glide into a Bitmap, writes it as a JPEG and asks the media scanner to
 * index it.
 */
package com.vellatra.teacher.ui.my.data

import android.Manifest
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.vellatra.teacher.R
import com.vellatra.teacher.base.BaseActivity
import com.vellatra.teacher.showToast
import com.vellatra.teacher.weight.crop.Crop

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream

import kotlinx.android.synthetic.main.activity_teacher_avatar.*

import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.EasyPermissions

class TeacherAvatarActivity : BaseActivity() , View.OnClickListener{
    override fun getContentViewId(): Int {
        return R.layout.activity_teacher_avatar
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // path starts as the avatar passed in by the caller and is replaced by each successful
        // crop; a null extra leaves the view unloaded, and saving then shows a toast instead.
        path = intent.getStringExtra("avatar_path")
        photo_avatar.enable()
        if (path!=null){
            Glide.with(this).load(path).into(photo_avatar)
        }
        ivAvatar_more.setOnClickListener(this)
        ivAvatar_back.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when(v?.id){
            R.id.ivAvatar_back ->{
                finish()
            }
            R.id.ivAvatar_more->{
                methodRequiresTwoPermission()
            }
        }
    }

    /**
     * EasyPermissions calls this method again once every permission requested with this code is
     * granted, which depends on the forwarding in onRequestPermissionsResult.
     */
    @AfterPermissionGranted(RC_CAMERA_AND_LOCATION)
    private fun methodRequiresTwoPermission() {
        val perms =
            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.CAMERA)
        // Without all three permissions the sheet does not appear on this tap; it appears only
        // after the grant runs the method again.
        if (EasyPermissions.hasPermissions(this, *perms)) {
            // Already have permission, do the thing
            showAvatarDialog()
        } else {
            // Do not have permissions, request them now
            EasyPermissions.requestPermissions(
                this, "申请个权限",
                RC_CAMERA_AND_LOCATION, *perms
            )
        }
    }
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forward results to EasyPermission
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }
    companion object {
        /**
         * Request codes only need to differ so onActivityResult and EasyPermissions can tell the
         * results apart.
         */
        private const val RC_CAMERA_AND_LOCATION = 0x01de
        private const val IMAGE_TAKE_AVATAR = 0x01ea
    }
    private var dialog: BottomSheetDialog? = null
    /**
     * The sheet and its listeners are built on first use and then reused, so later calls only show
     * it again.
     */
    private fun showAvatarDialog() {
        //如果底部弹窗为空
        if (dialog == null) {
            //生成底部弹窗
            dialog = BottomSheetDialog(this)
            //弹窗布局
            val dialogView: View = LayoutInflater.from(this)
                .inflate(R.layout.view_avatar, clAvatar, false)

            dialog?.setContentView(dialogView)
            //根据id生成所用布局
            val tvSingle_Top = dialogView.findViewById<TextView>(R.id.tvSingle_Top)
            val tvSingle_center = dialogView.findViewById<TextView>(R.id.tvSingle_center)
            val tvSingle_bottom = dialogView.findViewById<TextView>(R.id.tvSingle_bottom)
            val tvSingle_cancel = dialogView.findViewById<TextView>(R.id.tvSingle_cancel)

            //取消
            tvSingle_cancel.setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {
                    dialog?.dismiss()
                }
            })

            //保存图片
            tvSingle_bottom.setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {
                    // The sheet is dismissed at once while Glide loads in the background;
                    // saveBitmap runs later in onResourceReady, and onLoadCleared has nothing to
                    // release because the bitmap is not kept.
                    if (path!=null){
                        Glide.with(this@TeacherAvatarActivity)
                            .asBitmap()
                            .load(path)
                            .into(object : CustomTarget<Bitmap>() {
                                override fun onResourceReady(
                                    resource: Bitmap,
                                    transition: Transition<in Bitmap>?
                                ) {
                                    saveBitmap(resource)
                                }
                                override fun onLoadCleared(placeholder: Drawable?) {

                                }
                            })
                    }else{
                        showToast(this@TeacherAvatarActivity,"请先添加图片再来保存")
                    }

                    dialog?.dismiss()
                }
            })

            //从手机相册选择
            tvSingle_center.setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {
                    // The picked image comes back to onActivityResult under Crop.REQUEST_PICK.
                    Crop.pickImage(this@TeacherAvatarActivity)
                    dialog?.dismiss()
                }
            })
            tvSingle_Top.setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {
                    doTakePhoto()
                    dialog?.dismiss()
                }
            })
        }
        //显示弹窗
        dialog?.show()
    }
    /**
     * Holds the content uri the camera writes into, or the uri picked from the gallery;
     * onActivityResult passes it to beginCrop.
     */
    private var mOutPutFileUri: Uri? = null
    override fun onDestroy() {
        super.onDestroy()
    }
    private var path : String? = null
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (data != null) {
            // The camera result is handled whether or not an intent comes back, because the else
            // branch repeats the same check for a null data; either way the photo is read from
            // mOutPutFileUri, not from the intent.
            when(requestCode){
                IMAGE_TAKE_AVATAR->if (resultCode == RESULT_OK && mOutPutFileUri != null) beginCrop(mOutPutFileUri!!)
                //相册选图返回
                Crop.REQUEST_PICK -> if (resultCode == RESULT_OK) {
                    mOutPutFileUri = data.getData()
                    beginCrop(mOutPutFileUri!!)
                }
                //裁剪返回
                Crop.REQUEST_CROP -> {
                    // Every crop result code arrives here, including a cancel; handleCrop decides
                    // what to do.
                    handleCrop(resultCode, data)
                }
            }

        }else{
            if(requestCode==IMAGE_TAKE_AVATAR && resultCode == RESULT_OK && mOutPutFileUri != null){
                beginCrop(mOutPutFileUri!!)
            }
        }

    }

    private fun doTakePhoto(){
        try {
            // Inserting an empty JPEG entry into MediaStore gives a content uri for the camera to
            // fill. If insert returns null, the camera starts without EXTRA_OUTPUT and its result
            // is ignored, since both camera checks need a non-null mOutPutFileUri.
            val values = ContentValues(1)
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            mOutPutFileUri = contentResolver
                .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            takePhoto(mOutPutFileUri)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun takePhoto(imageUri: Uri?) {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // The grant flags let the camera app write into the MediaStore uri passed as EXTRA_OUTPUT.
        intent.addFlags(
            Intent.FLAG_GRANT_READ_URI_PERMISSION or
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        )
        if (imageUri != null) {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
        }
        startActivityForResult(intent, IMAGE_TAKE_AVATAR)
    }
    private fun beginCrop(source: Uri) {
        var dirPath = ""
        val sdk = Build.VERSION.SDK_INT
        // Versions after Q use the app's own external files directory, while Q and earlier use the
        // shared storage root; on API 30 the crop goes under getExternalFilesDir(null)/YaQi/Image,
        // and on API 29 under the root's YaQi/Image.
        if (sdk > Build.VERSION_CODES.Q) {
            dirPath = getExternalFilesDir(null).toString() + "/YaQi/Image"
        } else {
            dirPath = Environment.getExternalStorageDirectory().toString() + "/YaQi/Image"
        }
        val appDir = File(dirPath)
        if (!appDir.exists()) {
            appDir.mkdirs()
        }
        Crop.of(
            source, Uri.fromFile(
                File(
                    appDir,
                    "yaqi" + System.currentTimeMillis() + ".jpg"
                )
            )
        ).asSquare()
            .withMaxSize(620, 620).start(this)
    }
    private fun handleCrop(resultCode: Int, result: Intent?) {
        if (resultCode == RESULT_OK) {
            // The result is set before the activity finishes, so the caller receives the latest
            // cropped path under avatar_path whenever the user leaves.
            path = Crop.getOutput(result).path!!
            val intent = Intent()
            intent.putExtra("avatar_path",path)
            setResult(RESULT_OK,intent)
            Glide.with(this).load(path).apply(
                RequestOptions.noTransformation()
            ).into(photo_avatar)
        } else if (resultCode == 404) {
            //裁剪出错
            showToast(this, Crop.getError(result).message!!)
        }
    }
    /**
     * Called on the main thread from Glide's callback; a bitmap saved at 123456 ms is written as
     * 123456.jpg.
     */
    fun saveBitmap(bitmap: Bitmap) {
        var appDir  = ""
        val sdk = Build.VERSION.SDK_INT
    // Unlike beginCrop, versions after Q use the app's Pictures directory here, so saved images
    // and crops land in different folders.
    if (sdk > Build.VERSION_CODES.Q) {
        appDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES).toString() + "/YaQi/Image"
    } else {
        appDir = Environment.getExternalStorageDirectory()
            .toString() + "/YaQi/Image"
    }
    val file = File(appDir)
    // 如果文件夹不存在则创建
    if (!file.exists()) {
        file.mkdirs()
    }
    val fileName = System.currentTimeMillis().toString() + ".jpg"
    val currentFile = File(file, fileName)
    val byteArrayOutputStream = ByteArrayOutputStream()
    // The bitmap is compressed to JPEG at quality 90 in memory, then written in one call; use
    // closes the file stream even if the write throws.
    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, byteArrayOutputStream)
    try {
        FileOutputStream(currentFile).use { fileOutputStream ->
            fileOutputStream.write(byteArrayOutputStream.toByteArray())
            fileOutputStream.flush()
        }
        byteArrayOutputStream.close()
    } catch (e: Exception) {
        e.printStackTrace()
        showToast(this, "图片保存失败")
        // Returning here skips the media scan, so the success toast appears only after a file was
        // written.
        return
    }

    // 通知图库更新
    MediaScannerConnection.scanFile(
        this, arrayOf<String>(
            currentFile.path
        ),
        arrayOf<String>("image/jpeg"),
        object : MediaScannerConnection.OnScanCompletedListener {
            override fun onScanCompleted(path: String?, uri: Uri?) {
                runOnUiThread { showToast(this@TeacherAvatarActivity,"图片保存成功") }
            }
        })
}


}
