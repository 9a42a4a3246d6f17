/*
 * Shows the user's profile, lets each field be edited through presenter dialogs, and replaces the
 * avatar by camera or gallery followed by a square crop. The presenter fills the screen through
 * toInitView and the set callbacks. Each callback updates both a label and a cached field, and
 * toHttp sends those cached fields together with the id and type read from preferences in
 * onActivityCreated. The avatar flow runs permission check, bottom sheet, camera or picker, crop,
 * then upload. onActivityResult routes each step by request code, and mOutPutFileUri carries the
 * image between steps. Logout clears the stored login keys and local users, then finishes the
 * activity.
 */
package com.vellatra.teacher.ui.my.intro

import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.app.AlertDialog
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.vellatra.teacher.R
import com.vellatra.teacher.db.UsersLocalDataSource
import com.vellatra.teacher.model.UserData
import com.vellatra.teacher.removeLastWord
import com.vellatra.teacher.showToast
import com.vellatra.teacher.ui.my.data.TeacherAvatarActivity
import com.vellatra.teacher.utils.SPUtil
import com.vellatra.teacher.utils.schedulers.SchedulerProvider
import com.vellatra.teacher.weight.crop.Crop

import java.io.File

import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.EasyPermissions

class DataFragment : Fragment(), DataContract.View, View.OnClickListener {

    /**
     * Image URI shared between steps. It is set to a new MediaStore entry before the camera
     * starts, or to the picked image after a gallery pick, and onActivityResult hands it to
     * beginCrop.
     */
    private var mOutPutFileUri: Uri? = null

    /**
     * Set through setPresenter. Every call goes through ?., so until a presenter is set, the
     * editable rows and updates do nothing.
     */
    private var presenter: DataContract.Presenter? = null
    /**
     * These cached fields hold the last values shown, so toHttp can send a whole profile after a
     * single edit. mId and mType come from preferences, never from UserData.
     */
    private var mAvatarPath = ""
    private var mAddress = ""
    private var mArea = ""
    private var mCity = ""
    private var mId = ""
    private var mName = ""
    private var mSex = ""
    private var mType = ""

    /**
     * Nothing happens when the name label is missing. The phone comes from the "user_mobile"
     * preference rather than from data. The city label joins city then area with a space, so city
     * "A" and area "B" show "A B".
     */
    override fun toInitView(data: UserData) {
        if (view!!.findViewById<TextView>(R.id.tvData_name) != null) {
            val tvData_name = view!!.findViewById<TextView>(R.id.tvData_name)
            tvData_name.text = data.name
            val tvData_sex = view!!.findViewById<TextView>(R.id.tvData_sex)
            tvData_sex.text = data.gender
            val tvData_city = view!!.findViewById<TextView>(R.id.tvData_city)
            tvData_city.text = String.format("%s %s", data.city, data.area)
            val tvData_address = view!!.findViewById<EditText>(R.id.tvData_address)
            tvData_address.setText(data.address)
            val tvData_phone = view!!.findViewById<TextView>(R.id.tvData_phone)
            tvData_phone.text = SPUtil.get(activity!!, "user_mobile", "")
            Glide.with(this).load(data.pic)
                .apply(RequestOptions.circleCropTransform().error(R.mipmap.my_ic_avatar_b))
                .into(view!!.findViewById<ImageView>(R.id.ivData_avatar))

            // Caching here does not call toHttp, so loading the profile never sends an update.
            mName = data.name
            mSex = data.gender
            mCity = data.city
            mAddress = data.address
            mArea = data.area
            mAvatarPath = data.pic
        }
    }

    override fun toContext(): Activity {
        return activity!!
    }

    override fun setName(name: String) {
        if (view!!.findViewById<TextView>(R.id.tvData_name) != null) {
            val tvData_name = view!!.findViewById<TextView>(R.id.tvData_name)
            tvData_name.text = name
            mName = name
            toHttp()
        }
    }

    /**
     * Both callbacks ignore their value, which matches the phone and we rows having no click
     * action.
     */
    override fun setPhone(phone: String) {}
    override fun setWe(we: String) {}
    override fun setSex(sex: String) {
        if (view!!.findViewById<TextView>(R.id.tvData_sex) != null) {
            val tvData_sex = view!!.findViewById<TextView>(R.id.tvData_sex)
            tvData_sex.text = sex
            mSex = sex
            toHttp()
        }
    }

    /**
     * Unlike toInitView, this label puts the area first and joins with a hyphen:
     * removeLastWord(area) + "-" + removeLastWord(city). The cached city and area are stored after
     * removeLastWord.
     */
    override fun setAddress(city: String, address: String, area: String) {
        if (view!!.findViewById<TextView>(R.id.tvData_city) != null) {
            val tvData_city = view!!.findViewById<TextView>(R.id.tvData_city)
            tvData_city.text = String.format("%s-%s", removeLastWord(area), removeLastWord(city))
            val tvData_address = view!!.findViewById<EditText>(R.id.tvData_address)
            tvData_address.setText(address)
            mCity = removeLastWord(city)
            // Read back from the EditText right after setText, so it holds the text of address as
            // the field accepted it.
            mAddress = view!!.findViewById<EditText>(R.id.tvData_address).text.toString()
            mArea = removeLastWord(area)
            toHttp()
        }
    }

    /**
     * Every setter and avatar change ends here, so one edit sends the full profile, including mId
     * and mType from preferences. Nothing is sent while the name, sex or city is still empty.
     */
    private fun toHttp() {
        // The checks run in order: name, then sex, then city. The first empty one shows a toast
        // and stops the request. Area, address and avatar may be empty and are still sent.
        if (mName.isEmpty()) {
            this.showToast("请输入您的姓名")
            return
        }
        if (mSex.isEmpty()) {
            this.showToast("请选择性别")
            return
        }
        if (mCity.isEmpty()) {
            this.showToast("请选择城区")
            return
        }

        presenter?.toHttpUpdate(
            mName,
            mSex,
            mId,
            mType,
            mAvatarPath,
            mCity,
            mAddress,
            mArea
        )
    }

    /**
     * Uses ?., so nothing happens when the fragment is detached.
     */
    override fun close() {
        activity?.finish()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tvData_exit -> showExit()

            R.id.ivData_back -> close()

            // With no avatar yet, the click goes straight to the permission check and picker.
            // Otherwise it opens the avatar viewer with the current path under "avatar_path", and
            // the reply returns as IMAGE_BIG_AVATAR.
            R.id.ivData_avatar, R.id.lyData_avatar ->
                if (mAvatarPath.isEmpty()) methodRequiresTwoPermission() else {
                    val intent = Intent(activity!!, TeacherAvatarActivity::class.java)
                    intent.putExtra("avatar_path", mAvatarPath)
                    startActivityForResult(intent, IMAGE_BIG_AVATAR)
                }

            // The (activity as DataActivity?)!! cast requires the host to be a DataActivity. Any
            // other host throws here.
            R.id.lyData_name ->
                presenter?.showNameDialog((activity as DataActivity?)!!, view!!.findViewById(R.id.lyData_name), mName)

            // phone and we rows are not editable here
            R.id.lyData_phone, R.id.lyData_we -> {}

            R.id.lyData_sex ->
                presenter?.showSexDialog((activity as DataActivity?)!!, view!!.findViewById(R.id.lyData_sex))

            R.id.lyData_city ->
                presenter?.showAddressDialog((activity as DataActivity?)!!, view!!.findViewById(R.id.lyData_city))
        }
    }

    /**
     * All three permissions are needed. If any is missing, EasyPermissions asks for them. Once all
     * are granted, it calls this method again through the annotation with the same request code,
     * which opens the dialog.
     */
    @AfterPermissionGranted(RC_CAMERA_AND_LOCATION)
    private fun methodRequiresTwoPermission() {
        val perms = arrayOf(
            WRITE_EXTERNAL_STORAGE,
            READ_EXTERNAL_STORAGE, CAMERA
        )
        if (EasyPermissions.hasPermissions(activity!!, *perms)) {
            showAvatarDialog()
        } else {
            EasyPermissions.requestPermissions(this, "申请个权限", RC_CAMERA_AND_LOCATION, *perms)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwarding the result is what lets EasyPermissions find the annotated method for
        // RC_CAMERA_AND_LOCATION.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    override fun setPresenter(presenter: DataContract.Presenter) {
        this.presenter = presenter
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_data, container, false)
    }

    /**
     * Preferences are read before presenter.start, so any update sent afterward carries them. The
     * defaults "1" and "-1" apply when a key is absent.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        mType = SPUtil.get(activity!!, "app_type", "1")
        mId = SPUtil.get(activity!!, "user_id", "-1")
        presenter?.start()
        view!!.findViewById<View>(R.id.ivData_back).setOnClickListener(this)
        view!!.findViewById<View>(R.id.lyData_avatar).setOnClickListener(this)
        view!!.findViewById<View>(R.id.ivData_avatar).setOnClickListener(this)
        view!!.findViewById<View>(R.id.lyData_name).setOnClickListener(this)
        view!!.findViewById<View>(R.id.lyData_phone).setOnClickListener(this)
        view!!.findViewById<View>(R.id.lyData_we).setOnClickListener(this)
        view!!.findViewById<View>(R.id.lyData_sex).setOnClickListener(this)
        view!!.findViewById<View>(R.id.lyData_city).setOnClickListener(this)
        view!!.findViewById<View>(R.id.tvData_exit).setOnClickListener(this)
    }

    /**
     * Each request code belongs to one step of the avatar flow. Results for other codes are
     * ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (data != null) {
            when (requestCode) {
                IMAGE_TAKE_AVATAR ->
                    if (resultCode == Activity.RESULT_OK && mOutPutFileUri != null) beginCrop(mOutPutFileUri!!)

                IMAGE_BIG_AVATAR -> {
                    // The !! requires the viewer to include "avatar_path" whenever it returns an
                    // Intent. The new path is shown and then sent at once.
                    mAvatarPath = data.getStringExtra("avatar_path")!!
                    Glide.with(this).load(mAvatarPath).apply(RequestOptions.circleCropTransform().error(R.mipmap.my_ic_avatar_b)).into(view!!.findViewById<View>(R.id.ivData_avatar) as ImageView)
                    toHttp()
                }

                // crop result
                Crop.REQUEST_CROP ->
                    handleCrop(resultCode, data)

                // image picked from gallery
                Crop.REQUEST_PICK ->
                    if (resultCode == Activity.RESULT_OK) {
                        // The picked image's URI replaces the stored one, and cropping starts from
                        // it.
                        mOutPutFileUri = data.data
                        beginCrop(mOutPutFileUri!!)
                    }
            }
        } else if (requestCode == IMAGE_TAKE_AVATAR && resultCode == Activity.RESULT_OK && mOutPutFileUri != null) {
            beginCrop(mOutPutFileUri!!)
        }
    }

    private fun showAvatarDialog() {
        val dialog = BottomSheetDialog(activity!!)
        // The avatar row is passed only for layout params. attachToRoot is false because the
        // dialog owns the view.
        val singleView = LayoutInflater.from(activity).inflate(R.layout.view_avatar, view!!.findViewById<View>(R.id.lyData_avatar) as LinearLayout?, false)
        dialog.setContentView(singleView)

        val tvSingle_Top = singleView.findViewById<TextView>(R.id.tvSingle_Top)
        val tvSingle_center = singleView.findViewById<TextView>(R.id.tvSingle_center)
        val tvSingle_bottom = singleView.findViewById<TextView>(R.id.tvSingle_bottom)
        singleView.findViewById<TextView>(R.id.tvSingle_cancel).setOnClickListener { dialog.dismiss() }
        // The bottom option is hidden, which leaves only the camera and gallery choices.
        tvSingle_bottom.visibility = View.GONE
        val onClickListener = View.OnClickListener { v ->
                when (v.id) {
                    R.id.tvSingle_Top ->
                        doTakePhoto()
                    R.id.tvSingle_center ->
                        Crop.pickImage(activity, this)
                }
                // The sheet closes after either choice. The chosen flow then continues through
                // onActivityResult.
                dialog.dismiss()
            }
        tvSingle_center.setOnClickListener(onClickListener)
        tvSingle_Top.setOnClickListener(onClickListener)

        dialog.show()
    }

    private fun doTakePhoto() {
        try {
            // ContentValues(1) holds the single MIME entry. The insert creates an empty JPEG entry
            // whose URI the camera writes into. Any exception shows a toast. If insert returns
            // null, takePhoto still launches without an output URI, and onActivityResult then
            // skips the crop because mOutPutFileUri is null.
            val values = ContentValues(
                    1
            )
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            mOutPutFileUri = activity?.contentResolver?.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            takePhoto(mOutPutFileUri)
        } catch (e: Exception) {
            e.printStackTrace()
            this.showToast("无法打开相机")
        }
    }

    private fun takePhoto(uri: Uri?) {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // These flags give the camera app read and write access to the output URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        uri?.let { intent.putExtra(MediaStore.EXTRA_OUTPUT, it) }
        startActivityForResult(intent, IMAGE_TAKE_AVATAR)
    }

    private fun beginCrop(source: Uri) {

        // Above Q, the path is built from the app's external files directory. Otherwise it uses the
        // legacy external storage directory. Both end in "/YaQi/Image".
        val path: String = if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.Q) {
            (activity!!.getExternalFilesDir(null).toString() + "/YaQi/Image")
        } else {
            Environment.getExternalStorageDirectory().toString() + "/YaQi/Image"
        }
        // mkdirs also creates missing parent directories, and its result is not checked.
        val cropSavePathFile = File(path)
        if (!cropSavePathFile.exists()) {
            cropSavePathFile.mkdirs()
        }
        // Each crop writes a new file named with the current milliseconds, so earlier crops are
        // not overwritten. The output is square and at most 620 by 620 pixels, and the result
        // returns to this fragment as REQUEST_CROP.
        Crop.of(source, Uri.fromFile(File(cropSavePathFile, "yaqi${System.currentTimeMillis()}.jpg"))).asSquare().withMaxSize(620, 620).start(activity, this)
    }

    private fun handleCrop(resultCode: Int, result: Intent) {
        if (resultCode == Activity.RESULT_OK) {

            // The output URI was built with Uri.fromFile in beginCrop, so its path is a file path.
            // That path is decoded into a bitmap, shown in the avatar view, and then sent as the
            // new avatar.
            mAvatarPath = Crop.getOutput(result).path!!
            val bitmap = BitmapFactory.decodeFile(mAvatarPath)
            Glide.with(this).load(bitmap).apply(RequestOptions.circleCropTransform().error(R.mipmap.my_ic_avatar_b)).into(view!!.findViewById<View>(R.id.ivData_avatar) as ImageView)
            toHttp()
        } else if (resultCode == 404) {
            // crop failed
            showToast(Crop.getError(result).message!!)
        }
    }

    /**
     * Only the confirm button acts. It removes five preference keys, deletes all local users, and
     * finishes the activity. Cancel just dismisses the dialog. No request is sent from here.
     */
    private fun showExit() {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle("退出登录")
        builder.setMessage("是否确认退出登录")
        builder.setIcon(R.drawable.ic_exit_to_app_black_24dp)
        builder.setPositiveButton(R.string.confirm) { dialog: DialogInterface, _: Int ->
            SPUtil.remove(activity!!, "user_id")
            SPUtil.remove(activity!!, "user_mobile")
            SPUtil.remove(activity!!, "app_login")
            SPUtil.remove(activity!!, "app_type")
            SPUtil.remove(activity!!, "app_private_protocol")
            UsersLocalDataSource.getInstance(activity!!, SchedulerProvider.getInstance()).deleteAllUsers()
            dialog.dismiss()
            activity?.finish()
        }
        builder.setNegativeButton(R.string.cancel) { dialog: DialogInterface, _: Int ->
            dialog.dismiss()
        }
        builder.show()
    }

    companion object {
        /**
         * These request codes differ from each other, so onActivityResult and EasyPermissions can
         * tell the camera, viewer and permission flows apart.
         */
        private const val IMAGE_TAKE_AVATAR = 495
        private const val IMAGE_BIG_AVATAR = 498
        private const val RC_CAMERA_AND_LOCATION = 486
    }
}
