/*
 * Shows the certification form and collects its images. When the presenter asks showImageDialog
 * for a slot index, the fragment checks storage and camera permissions and offers camera or
 * gallery in a bottom sheet. It then crops the chosen picture into a file and passes the cropped
 * path back to the presenter with that index. It also sets the title from the intent's type, gives
 * the presenter the intent, user id and type before start, and routes save and back clicks.
 * picIndex and mOutPutFileUri carry state across the permission, camera, pick and crop steps.
 */
package com.vellatra.teacher.ui.my.certification

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.vellatra.teacher.R
import com.vellatra.teacher.showToast
import com.vellatra.teacher.utils.SPUtil
import com.vellatra.teacher.weight.crop.Crop
import java.io.File
import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.EasyPermissions

class CertificationFragment : Fragment(), CertificationContract.View{
    private var dialog: BottomSheetDialog? = null
    /**
     * Holds the camera target or picked image uri until cropping starts. It lives only in memory,
     * so it is null after the fragment is rebuilt.
     */
    private var mOutPutFileUri: Uri? = null
    private var presenter: CertificationContract.Presenter? = null
    /**
     * 临时 记录需要赋值的图片Index
     */
    private var picIndex = -1

    /**
     * Narrows the contract's Context to FragmentActivity. It throws when the fragment is not
     * attached.
     */
    override fun getCertificationContext(): FragmentActivity {
        return requireActivity()
    }

    /**
     * Looks the scroll view up on every call and throws if no view has been created yet.
     */
    override fun getCertificationViewGroup(): NestedScrollView {
        return requireView().findViewById(R.id.nsCertification)
    }

    override fun showReal() {
        presenter?.showReal(requireActivity(), requireView().findViewById<NestedScrollView>(R.id.nsCertification))
    }

    override fun showQualification() {
        presenter?.showQualification(requireActivity(), requireView().findViewById<NestedScrollView>(R.id.nsCertification))
    }

    override fun showEducation() {
        presenter?.showEducation(requireActivity(), requireView().findViewById<NestedScrollView>(R.id.nsCertification))
    }

    override fun close() {
        activity?.finish()
    }

    override fun setPresenter(presenter: CertificationContract.Presenter) {
        this.presenter = presenter
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_certification,container,false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The type defaults to TYPE_REAL when the intent has no "type" extra. A value matching
        // none of the three constants leaves the title as the layout sets it.
        val type = requireActivity().intent.getIntExtra("type", CertificationPresenter.TYPE_REAL)

        when (type) {
            CertificationPresenter.TYPE_REAL -> {
                requireView().findViewById<TextView>(R.id.tvCertification_title).text = "实名认证"
            }
            CertificationPresenter.TYPE_TEACHER -> {
                requireView().findViewById<TextView>(R.id.tvCertification_title).text = "教师资格认证"
            }
            CertificationPresenter.TYPE_EDUCATION -> {
                requireView().findViewById<TextView>(R.id.tvCertification_title).text = "学历认证"
            }
        }

        // The user id defaults to an empty string. It must reach the presenter with the type
        // before start() is called.
        val id = SPUtil[requireActivity(), "user_id", ""]
        presenter?.setIntent(requireActivity().intent, id, type)
        presenter?.setType(type)
        presenter?.start()

        requireView().findViewById<ImageView>(R.id.ivCertification_back).setOnClickListener {
            requireActivity().finish()
        }

        requireView().findViewById<TextView>(R.id.tvCertification_save).setOnClickListener {
            // The cast assumes CertificationActivity hosts this fragment. Any other host throws
            // ClassCastException.
            presenter?.save(requireActivity() as CertificationActivity)
        }
    }

    /**
     * The camera writes its photo to the EXTRA_OUTPUT uri, so result 128 may come with null data.
     * Both branches handle it by cropping the uri stored before launch, when the camera reports
     * RESULT_OK and that uri is still there (it is lost when the screen is rebuilt).
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Crop and gallery results are read from data, so they are only handled in this branch.
        data?.let {
            when (requestCode) {
                Crop.REQUEST_CROP -> handleCrop(resultCode, data)
                Crop.REQUEST_PICK -> if (resultCode == Activity.RESULT_OK) {
                    mOutPutFileUri = data.data
                    // The picked uri is stored in the same field the camera uses, then cropped.
                    beginCrop(mOutPutFileUri!!)
                }
                128 -> if (resultCode == Activity.RESULT_OK && mOutPutFileUri != null) beginCrop(mOutPutFileUri!!)
            }
        } ?: kotlin.run {
            when (requestCode) {
                128 -> if (resultCode == Activity.RESULT_OK && mOutPutFileUri != null) beginCrop(mOutPutFileUri!!)
            }
        }
    }

    override fun showImageDialog(index: Int) {
        // The index is stored before the permission check because the dialog, the camera or
        // gallery result and the crop result arrive later and read it from this field.
        picIndex = index
        methodRequiresTwoPermission()
    }

    /**
     * 显示Dialog (拍照 && 从相册)
     */
    @AfterPermissionGranted(547)
    private fun methodRequiresTwoPermission() {
        // If all three permissions are held, the sheet opens at once. Otherwise EasyPermissions
        // asks with code 547, and @AfterPermissionGranted(547) runs this method again once all are
        // granted, which then shows the sheet.
        val perms = arrayOf(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA
        )
        if (EasyPermissions.hasPermissions(requireContext(), *perms)) {
            showAvatarDialog()
        } else {
            // Do not have permissions, request them now
            EasyPermissions.requestPermissions(this, "申请个权限", 547, *perms)
        }
    }

    /**
     * 回调
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwarding the result lets EasyPermissions call the @AfterPermissionGranted(547) method.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    private fun showAvatarDialog() {
        // The sheet is built once and reused, so later calls only show it again.
        if (dialog == null) {
            dialog = BottomSheetDialog(requireActivity())
            val view =
                LayoutInflater.from(activity).inflate(R.layout.view_avatar, requireView().findViewById<RelativeLayout>(R.id.rlTeacherData_top),false)
            dialog?.setContentView(view)
            val tvSingle_Top = view.findViewById<TextView>(R.id.tvSingle_Top)
            val tvSingle_center = view.findViewById<TextView>(R.id.tvSingle_center)
            val tvSingle_bottom = view.findViewById<TextView>(R.id.tvSingle_bottom)
            val tvSingle_cancel = view.findViewById<TextView>(R.id.tvSingle_cancel)
            // Only the top (camera) and center (gallery) choices are offered.
            tvSingle_bottom.visibility = View.GONE
            tvSingle_cancel.setOnClickListener {
                dialog?.dismiss()
            }
            tvSingle_center.setOnClickListener { //从相册选择
                // onActivityResult handles Crop.REQUEST_PICK by storing and cropping the returned
                // uri.
                Crop.pickImage(context, this@CertificationFragment)
                dialog?.dismiss()
            }
            tvSingle_Top.setOnClickListener { //拍照
                doTakePhoto()
                dialog?.dismiss()
            }
        }
        dialog?.show()
    }

    /**
     * 拍照  需要相机权限
     */
    private fun doTakePhoto() {
        try {
            // Inserting an image row into MediaStore gives a content uri for the camera to write
            // into. If the insert throws, the exception is only printed and the camera is not
            // launched.
            val values = ContentValues(1)
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/png")
            //创建file，用于存储拍照的图片
            mOutPutFileUri = requireActivity().contentResolver
                .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            takePhoto(mOutPutFileUri)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun takePhoto(uri: Uri?) {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)  //拍照
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        // With a null uri the camera gets no EXTRA_OUTPUT, and because mOutPutFileUri is then null
        // the result for code 128 is ignored.
        if (uri != null) {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
        }
        startActivityForResult(intent, 128)
    }

    private fun handleCrop(resultCode: Int, result: Intent) {
        if (resultCode == Activity.RESULT_OK) {
            // The cropped file's path is passed with the index stored by showImageDialog. picIndex
            // is still -1 if no dialog was ever requested.
            presenter?.putImage(Crop.getOutput(result).path!!, picIndex)
        } else if (resultCode == 404) {
            val error = Crop.getError(result).message
            showToast(error!!)
        }
    }

    private fun beginCrop(source: Uri) {
        // Above API 29 the base is the app's external files directory; otherwise it is the external
        // storage directory. Both end in /YaQi/Image.
        var path: String = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            requireActivity().getExternalFilesDir(null).toString() + "/YaQi/Image"
        } else {
            Environment.getExternalStorageDirectory().toString() + "/YaQi/Image"
        }
        // The whole directory chain is created on first use.
        val cropSavePathFile = File(path)
        if (!cropSavePathFile.exists()) {
            cropSavePathFile.mkdirs()
        }
        // Each crop writes a new file named "yaqi" plus the current millisecond time and ".png",
        // so earlier crops are kept. The result is handled by handleCrop under Crop.REQUEST_CROP.
        Crop.of(
            source,
            Uri.fromFile(File(cropSavePathFile, "yaqi" + System.currentTimeMillis() + ".png"))
        ) //源  输出
            .withAspect(23, 13) //裁剪图片长宽比
            .withMaxSize(520, 920) //裁剪图片的最大尺寸
            .start(activity, this)
    }
}
