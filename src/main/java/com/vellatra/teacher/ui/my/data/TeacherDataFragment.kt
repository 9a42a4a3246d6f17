/*
 * Shows a teacher's profile (basic info, intro, schools, experiences, area and avatar) and sends
 * each edit to the presenter. The presenter's getAllData answers through toAllDataView, which
 * refills the fragment's state and redraws every section. Each edit button opens
 * TeacherEditActivity with a request code equal to its TeacherEditPresenter type; onActivityResult
 * reads the returned extras, updates local state and views, then calls the matching presenter to*
 * method. The avatar flow runs from the permission check to a bottom sheet, then camera (request
 * 121) or gallery pick, then crop, then handleCrop, which sends the new path along with the basic
 * info.
 */
package com.vellatra.teacher.ui.my.data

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

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.vellatra.teacher.R
import com.vellatra.teacher.adapter.TeacherExperienceAdapter
import com.vellatra.teacher.adapter.TeacherSchoolAdapter
import com.vellatra.teacher.model.Basic
import com.vellatra.teacher.model.TeacherEdit
import com.vellatra.teacher.showToast
import com.vellatra.teacher.ui.my.edit.TeacherEditActivity
import com.vellatra.teacher.ui.my.edit.TeacherEditPresenter
import com.vellatra.teacher.utils.Logger
import com.vellatra.teacher.utils.SPUtil
import com.vellatra.teacher.utils.adapter.MultiItemTypeAdapter
import com.vellatra.teacher.weight.crop.Crop

import java.io.File

import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.EasyPermissions

/**
 *  老师信息fragment
 */
class TeacherDataFragment : Fragment(), TeacherDataContract.View, View.OnClickListener {

    /**
     * Set through setPresenter; every call uses ?. so nothing is sent or loaded while it is null.
     */
    private var presenter: TeacherDataContract.Presenter? = null
    private var basic: Basic? = null
    private var intro: String? = null
    /**
     * The same list instance is handed to schoolAdapter, so it is cleared and refilled in place,
     * never reassigned; the header button and school results work on index 0 only.
     */
    private val graduate = ArrayList<TeacherEdit>()
    /**
     * Shared with exAdapter in the same way as graduate; edits land at exIndex or are appended.
     */
    private val experience = ArrayList<TeacherEdit>()
    /**
     * Built on the first showAvatarDialog call and reused afterwards.
     */
    private var dialog: BottomSheetDialog? = null
    private var area: ArrayList<String> = ArrayList()
    /**
     * Stays empty until the server sends a picture or a crop succeeds; it is sent with every
     * toTeacherBasic call.
     */
    private var mAvatarPath=""
    /**
     * Holds the MediaStore row the camera writes into, or the picked gallery Uri; the camera and
     * pick results read it to start cropping.
     */
    private var mOutPutFileUri: Uri? = null
    private var schoolAdapter: TeacherSchoolAdapter? = null
    private var exAdapter: TeacherExperienceAdapter? = null
    /**
     * -1 means the next experience result is appended; any other value is the list position the
     * result replaces. Item clicks set it and the header buttons reset it.
     */
    private var exIndex: Int = -1
    override fun setPresenter(presenter: TeacherDataContract.Presenter) {
        this.presenter = presenter
    }


    /**
     * Only inflates the layout; wiring waits for onActivityCreated, which needs both the activity
     * and this view.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_teacher_data, container, false)
    }


    /**
     * The adapters are created on the shared lists before getAllData runs at the end, so a reply
     * through toAllDataView finds adapters to notify.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        presenter?.start()
        // The number comes from SPUtil under "user_mobile"; when it is missing, the default ""
        // gives the text "TEL: ".
        view!!.findViewById<TextView>(R.id.tvTeacherData_name).text = String.format("TEL: %s",
            SPUtil[activity!!, "user_mobile", ""])
        view!!.findViewById<RecyclerView>(R.id.rvTeacherData_school).layoutManager = LinearLayoutManager(activity)
        view!!.findViewById<RecyclerView>(R.id.rvTeacherData_ex).layoutManager = LinearLayoutManager(activity)
        // With nested scrolling off, these lists do not pass their scroll to a nested scrolling
        // parent.
        view!!.findViewById<RecyclerView>(R.id.rvTeacherData_ex).apply {
            isNestedScrollingEnabled = false
        }
        view!!.findViewById<RecyclerView>(R.id.rvTeacherData_school).apply {
            isNestedScrollingEnabled = false
        }
        // Only the avatar can take focus here; both lists are made non-focusable.
        view!!.findViewById<ImageView>(R.id.ivTeacherData_avatar).isFocusable = true
        view!!.findViewById<RecyclerView>(R.id.rvTeacherData_ex).isFocusable = false
        view!!.findViewById<RecyclerView>(R.id.rvTeacherData_school).isFocusable = false
        schoolAdapter = TeacherSchoolAdapter(activity!!, R.layout.layout_teacher_school_item, graduate)
        view!!.findViewById<RecyclerView>(R.id.rvTeacherData_school).adapter = schoolAdapter
        // A tap opens the editor with the tapped school and request code TYPE_SCHOOL; the result
        // is applied in onActivityResult.
        schoolAdapter?.setOnItemClickListener(object : MultiItemTypeAdapter.OnItemClickListener<TeacherEdit> {
            override fun onItemClick(view: View, holder: RecyclerView.ViewHolder, o: TeacherEdit, position: Int) {
                val intent = Intent(activity!!, TeacherEditActivity::class.java)
                intent.putExtra("type", TeacherEditPresenter.TYPE_SCHOOL)
                intent.putExtra("school", graduate[position])
                startActivityForResult(intent, TeacherEditPresenter.TYPE_SCHOOL)
            }

            // Returning false leaves long presses unconsumed.
            override fun onItemLongClick(view: View, holder: RecyclerView.ViewHolder, o: TeacherEdit, position: Int): Boolean {
                return false
            }
        })
        exAdapter = TeacherExperienceAdapter(activity!!, R.layout.layout_teacher_experience_item, experience)
        view!!.findViewById<RecyclerView>(R.id.rvTeacherData_ex).adapter = exAdapter
        exAdapter?.setOnItemClickListener(object : MultiItemTypeAdapter.OnItemClickListener<TeacherEdit> {
            // exIndex is stored before the editor starts, so the returned item replaces this
            // position instead of being appended.
            override fun onItemClick(view: View, holder: RecyclerView.ViewHolder, o: TeacherEdit, position: Int) {
                val intent = Intent(activity!!, TeacherEditActivity::class.java)
                intent.putExtra("type", TeacherEditPresenter.TYPE_EX)
                exIndex = position
                intent.putExtra("ex", experience[position])
                startActivityForResult(intent, TeacherEditPresenter.TYPE_EX)
            }

            override fun onItemLongClick(view: View, holder: RecyclerView.ViewHolder, o: TeacherEdit, position: Int): Boolean {
                return false
            }
        })
        // Every header button below is dispatched by id in onClick.
        view!!.findViewById<TextView>(R.id.tvTeacherData_basic_edit).setOnClickListener(this)
        view!!.findViewById<ImageView>(R.id.ivTeacherData_back).setOnClickListener(this)
        view!!.findViewById<ImageView>(R.id.ivTeacherData_avatar).setOnClickListener(this)
        view!!.findViewById<ImageView>(R.id.ivTeacherData_close).setOnClickListener(this)
        view!!.findViewById<TextView>(R.id.tvTeacherData_intro_edit).setOnClickListener(this)
        view!!.findViewById<TextView>(R.id.tvTeacherData_intro_add).setOnClickListener(this)
        view!!.findViewById<TextView>(R.id.tvTeacherData_school_edit).setOnClickListener(this)
        view!!.findViewById<TextView>(R.id.tvTeacherData_school_add).setOnClickListener(this)
        view!!.findViewById<TextView>(R.id.tvTeacherData_ex_edit).setOnClickListener(this)
        view!!.findViewById<TextView>(R.id.tvTeacherData_ex_add).setOnClickListener(this)
        view!!.findViewById<TextView>(R.id.tvTeacherData_area_edit).setOnClickListener(this)
        view!!.findViewById<TextView>(R.id.tvTeacherData_area_add).setOnClickListener(this)
        // Runs last, after the adapters and listeners exist.
        presenter?.getAllData()
    }

    override fun onStop() {
        super.onStop()
        // Pairs with presenter?.start() in onActivityCreated.
        presenter?.stop()
    }

    /**
     * Each paired add and edit button shares one branch. The request code equals the "type" extra,
     * so onActivityResult can tell editor results apart by request code alone.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ivTeacherData_back -> {
                activity?.finish()
            }
            R.id.ivTeacherData_avatar -> {
                // The dialog opens only after the permission check passes.
                methodRequiresTwoPermission()
            }
            R.id.tvTeacherData_intro_add, R.id.tvTeacherData_intro_edit -> {
                val intent = Intent(activity!!, TeacherEditActivity::class.java)
                intent.putExtra("type", TeacherEditPresenter.TYPE_INTRO)
                // When intro is null, no "intro" extra is sent.
                intro?.let { intent.putExtra("intro", it) };
                startActivityForResult(intent, TeacherEditPresenter.TYPE_INTRO)
            }
            R.id.tvTeacherData_school_add, R.id.tvTeacherData_school_edit -> {
                val intent = Intent(activity!!, TeacherEditActivity::class.java)
                intent.putExtra("type", TeacherEditPresenter.TYPE_SCHOOL)
                // Only the first school goes to the editor, and only when one exists.
                if (graduate.size > 0) {
                    intent.putExtra("school", graduate[0])
                }
                startActivityForResult(intent, TeacherEditPresenter.TYPE_SCHOOL)
            }
            R.id.tvTeacherData_ex_add, R.id.tvTeacherData_ex_edit -> {
                // Resetting to -1 makes the returned experience an append; no existing item is
                // passed.
                exIndex = -1
                val intent = Intent(activity!!, TeacherEditActivity::class.java)
                intent.putExtra("type", TeacherEditPresenter.TYPE_EX)
                startActivityForResult(intent, TeacherEditPresenter.TYPE_EX)
            }
            R.id.tvTeacherData_area_add, R.id.tvTeacherData_area_edit -> {
                val intent = Intent(activity!!, TeacherEditActivity::class.java)
                intent.putExtra("type", TeacherEditPresenter.TYPE_AREA)
                // An empty area list sends no extra at all.
                if (area.size > 0) {
                    intent.putStringArrayListExtra("area", area)
                }
                startActivityForResult(intent, TeacherEditPresenter.TYPE_AREA)
            }
            R.id.tvTeacherData_basic_edit -> {
                val intent = Intent(activity!!, TeacherEditActivity::class.java)
                intent.putExtra("type", TeacherEditPresenter.TYPE_BASIC)
                basic?.let { intent.putExtra("basic", it) };
                startActivityForResult(intent, TeacherEditPresenter.TYPE_BASIC)
            }
            R.id.ivTeacherData_close -> {
                // Hides the top layout; nothing in this fragment shows it again.
                view!!.findViewById<RelativeLayout>(R.id.rlTeacherData_top).visibility = View.GONE
            }

        }
    }

    /**
     * EasyPermissions calls this method again once all requested permissions under code 475 are
     * granted, so granting goes straight to the dialog.
     */
    @AfterPermissionGranted(RC_CAMERA_AND_LOCATION)
    private fun methodRequiresTwoPermission() {
        // All three permissions must be held before the avatar dialog opens.
        val perms = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
        if (EasyPermissions.hasPermissions(context!!, *perms)) {
            showAvatarDialog()
        } else {
            EasyPermissions.requestPermissions(this, "申请个权限", RC_CAMERA_AND_LOCATION, perms[0], perms[1], perms[2])
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    /**
     * Editor results are applied whenever data is non-null, whatever resultCode is; only the
     * camera, pick and crop branches check resultCode.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (data != null) {
            when (requestCode) {
                TeacherEditPresenter.TYPE_BASIC -> {
                    basic = data.getParcelableExtra("basic")
                    updateBasic()
                    // The presenter gets the new basic info together with the current avatar path,
                    // which may still be "".
                    presenter?.toTeacherBasic(basic!!,mAvatarPath)
                }
                TeacherEditPresenter.TYPE_INTRO -> {
                    intro = data.getStringExtra("intro")
                    updateIntro()
                    presenter?.toTeacherIntro(intro!!)
                }
                TeacherEditPresenter.TYPE_SCHOOL -> {
                    // For an empty list the school is inserted at 0, giving size 1; for two
                    // schools, the first is replaced and the second is untouched.
                    if (graduate.size > 0) {
                        graduate[0] = data.getParcelableExtra("school")
                    } else {
                        graduate.add(0, data.getParcelableExtra("school"))
                    }
                    updateSchool()
                    // After either branch, index 0 holds the returned school, and that is what the
                    // presenter receives.
                    presenter?.toTeacherSchool(graduate[0])
                }
                TeacherEditPresenter.TYPE_EX -> {
                    // When "delete" is false, the item is stored locally first, then sent;
                    // getAllData then reloads and toAllDataView replaces both lists.
                    if (!data.getBooleanExtra("delete", false)) {
                        if (exIndex < 0) {
                            experience.add(data.getParcelableExtra("ex"))
                            updateAddEx()
                            presenter?.toTeacherEx(data.getParcelableExtra("ex"))
                        } else {
                            // With exIndex 2, the third experience is replaced in place and the
                            // list size stays the same.
                            experience[exIndex] = data.getParcelableExtra("ex")
                            updateAddEx()
                            presenter?.toTeacherEx(data.getParcelableExtra("ex"))
                        }
                        presenter?.getAllData()
                    } else {
                        if (experience.size > 0) {
                            // remove matches by TeacherEdit equality, so it drops the first
                            // element equal to the returned one; if none is equal, the list stays
                            // as it was.
                            experience.remove(data.getParcelableExtra("ex"))
                            exAdapter?.setmDatas(experience)
                            exAdapter?.notifyDataSetChanged()
                            presenter?.getAllData()
                        }

                    }

                }
                TeacherEditPresenter.TYPE_AREA -> {
                    try {
                        // If the extra is missing, !! throws before the assignment, so area keeps
                        // its previous value and the NullPointerException is caught here. An empty
                        // list throws at area[0] and is caught too, before the view or server changes.
                        area = data.getStringArrayListExtra("area")!!
                        Logger.d(area[0])
                        updateArea()
                        presenter?.toTeacherArea(area)
                    } catch (e: NullPointerException) {
                        e.printStackTrace()
                    } catch (e: IndexOutOfBoundsException) {
                        e.printStackTrace()
                    }

                }

                // 拍照返回
                121 -> {
                    // Camera result: cropping starts from the MediaStore Uri made in doTakePhoto,
                    // not from the returned data.
                    if (resultCode == Activity.RESULT_OK && mOutPutFileUri != null) beginCrop(mOutPutFileUri!!)
                }
                // 相册选择图片返回
                Crop.REQUEST_PICK -> {
                    if (resultCode == Activity.RESULT_OK) {
                        // Gallery pick started by Crop.pickImage; the chosen Uri becomes the crop
                        // source.
                        mOutPutFileUri = data.data
                        beginCrop(mOutPutFileUri!!)
                    }
                }
                // 裁剪返回
                Crop.REQUEST_CROP -> {
                    // Both success and failure codes go to handleCrop.
                    handleCrop(resultCode, data)
                }
            }
        } else {
            // Camera apps given EXTRA_OUTPUT may return no data Intent, so a null-data camera
            // result still starts the crop when the output Uri exists.
            if (requestCode == 121 && resultCode == Activity.RESULT_OK && mOutPutFileUri != null) {
                beginCrop(mOutPutFileUri!!)
            }
        }
    }

    /**
     * Subjects and grades are joined with "/": ["Math","Physics"] gives "Math/Physics", because a
     * separator is added only once the builder is non-empty. Both lists must be non-null or !!
     * throws.
     */
    private fun updateBasic() {
        if (basic != null) {
            view!!.findViewById<TextView>(R.id.tvTeacherData_basic_name).text = basic?.name
            view!!.findViewById<TextView>(R.id.tvTeacherData_basic_title).text = basic?.title
            view!!.findViewById<TextView>(R.id.tvTeacherData_basic_sex).text = basic?.sex
            val subBuilder = StringBuilder()
            for (s in basic?.subject!!) {
                if (subBuilder.isNotEmpty()) {
                    subBuilder.append("/")
                }
                subBuilder.append(s)
            }
            val graBuilder = StringBuilder()
            for (s in basic?.grade!!) {
                if (graBuilder.isNotEmpty()) {
                    graBuilder.append("/")
                }
                graBuilder.append(s)
            }
            view!!.findViewById<TextView>(R.id.tvTeacherData_basic_subject).text = subBuilder.toString()
            view!!.findViewById<TextView>(R.id.tvTeacherData_basic_grade).text = graBuilder.toString()
            view!!.findViewById<TextView>(R.id.tvTeacherData_basic_money).text = basic?.money

        }
    }

    /**
     * A non-null intro, even "", hides the add button and shows the text view; null shows only the
     * add button.
     */
    private fun updateIntro() {
        if (intro != null) {
            view!!.findViewById<TextView>(R.id.tvTeacherData_intro_add).visibility = View.GONE
            view!!.findViewById<TextView>(R.id.rvTeacherData_intro).visibility = View.VISIBLE
            view!!.findViewById<TextView>(R.id.rvTeacherData_intro).text = intro
        } else {
            view!!.findViewById<TextView>(R.id.tvTeacherData_intro_add).visibility = View.VISIBLE
            view!!.findViewById<TextView>(R.id.rvTeacherData_intro).visibility = View.GONE
        }
    }

    /**
     * With at least one school, the list is shown and the edit label reads "修改"; with none, the
     * add button returns and the label uses R.string.add. The adapter is then rebound to the same
     * list.
     */
    private fun updateSchool() {
        if (graduate.size > 0) {
            view!!.findViewById<RecyclerView>(R.id.rvTeacherData_school).visibility = View.VISIBLE
            view!!.findViewById<TextView>(R.id.tvTeacherData_school_add).visibility = View.GONE
            view!!.findViewById<TextView>(R.id.tvTeacherData_school_edit).text = "修改"
        } else {
            view!!.findViewById<RecyclerView>(R.id.rvTeacherData_school).visibility = View.GONE
            view!!.findViewById<TextView>(R.id.tvTeacherData_school_add).visibility = View.VISIBLE
            view!!.findViewById<TextView>(R.id.tvTeacherData_school_edit).setText(R.string.add)
        }
        schoolAdapter?.setmDatas(graduate)
        schoolAdapter?.notifyDataSetChanged()
    }

    /**
     * Swaps between the experience list and its add button by size, then rebinds the adapter to
     * the shared list.
     */
    private fun updateAddEx() {
        if (experience.size > 0) {
            view!!.findViewById<RecyclerView>(R.id.rvTeacherData_ex).visibility = View.VISIBLE
            view!!.findViewById<TextView>(R.id.tvTeacherData_ex_add).visibility = View.GONE
        } else {
            view!!.findViewById<RecyclerView>(R.id.rvTeacherData_ex).visibility = View.GONE
            view!!.findViewById<TextView>(R.id.tvTeacherData_ex_add).visibility = View.VISIBLE
        }
        exAdapter?.setmDatas(experience)
        exAdapter?.notifyDataSetChanged()
    }

    /**
     * Visibility depends on a non-empty list, but text is set only from two entries up:
     * ["A","B","C"] shows "A-B", and a single entry leaves the earlier text in place.
     */
    private fun updateArea() {
        if (area.size > 0) {
            view!!.findViewById<TextView>(R.id.rvTeacherData_area).visibility = View.VISIBLE
            view!!.findViewById<TextView>(R.id.tvTeacherData_area_add).visibility = View.GONE
        } else {
            view!!.findViewById<TextView>(R.id.rvTeacherData_area).visibility = View.GONE
            view!!.findViewById<TextView>(R.id.tvTeacherData_area_add).visibility = View.VISIBLE
        }
        if (area.size > 1) {
            view!!.findViewById<TextView>(R.id.rvTeacherData_area).text = String.format("%s-%s", area[0], area[1])
        }
    }

    /**
     * The top option launches the camera; the center option opens the gallery, whose result
     * returns under Crop.REQUEST_PICK. The bottom option is hidden, and cancel only dismisses.
     */
    private fun showAvatarDialog() {
        if (dialog == null) {
            dialog = BottomSheetDialog(activity!!)
            // The top layout is passed only for layout params; attachToRoot is false and the sheet
            // becomes the dialog content.
            val sheetView = LayoutInflater.from(activity).inflate(R.layout.view_avatar, view!!.findViewById<RelativeLayout>(R.id.rlTeacherData_top), false)
            dialog?.setContentView(sheetView)
            val tvSingleTop = sheetView.findViewById<TextView>(R.id.tvSingle_Top)
            val tvSingleCenter = sheetView.findViewById<TextView>(R.id.tvSingle_center)
            val tvSingleBottom = sheetView.findViewById<TextView>(R.id.tvSingle_bottom)
            val tvSingleCancel = sheetView.findViewById<TextView>(R.id.tvSingle_cancel)
            tvSingleBottom.visibility = View.GONE
            tvSingleCancel.setOnClickListener {
                dialog?.dismiss()
            }
            tvSingleCenter.setOnClickListener {
                //打开相册
                Crop.pickImage(context, this)
                dialog?.dismiss()
            }
            tvSingleTop.setOnClickListener {
//                打开照相机
                doTakePhoto()
                dialog?.dismiss()
            }
        }
        dialog?.show()
    }
    /**
     * Inserting a PNG row into MediaStore gives the camera a content Uri to write into. Any
     * exception is printed and no camera starts.
     */
    private fun doTakePhoto() {
        try {
            // Launch camera to take photo
            val values = ContentValues(1)
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/png")
            // If insert returns null, takePhoto sends no EXTRA_OUTPUT, and the camera result then
            // skips cropping because mOutPutFileUri is null.
            mOutPutFileUri = activity!!.contentResolver
                .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            takePhoto(mOutPutFileUri)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }
    /**
     * 打开照相机
     *
     * @param outPutFileUri
     */
    private fun takePhoto(outPutFileUri: Uri?) {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // These flags let the camera app read and write the content Uri it is given.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        if (outPutFileUri != null) {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, outPutFileUri)
        }
        // 121 is the request code matched in onActivityResult for the camera result.
        startActivityForResult(intent, 121)
    }


    /**
     * On RESULT_OK, the cropped file path is stored and shown as a circle, with my_ic_avatar_b
     * when loading fails. It is sent with basic only once basic is loaded. Result code 404 shows
     * Crop's error message; any other code, such as a cancel, does nothing.
     */
    private fun handleCrop(resultCode: Int, result: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            mAvatarPath = Crop.getOutput(result).path!!
            Glide.with(this).load(mAvatarPath).apply(RequestOptions.circleCropTransform().error(R.mipmap.my_ic_avatar_b)).into(view!!.findViewById<ImageView>(R.id.ivTeacherData_avatar))
            if (basic!=null)
                presenter?.toTeacherBasic(basic!!,mAvatarPath)
        } else if (resultCode == 404) {
            // 裁剪出错
            showToast(this, Crop.getError(result).message!!)
        }
    }

    /**
     * From API 30 the path starts with the app's external files directory; below that it uses the
     * external storage directory. The file name uses the current millis, e.g. "yaqi" + millis +
     * ".png", so each crop gets a new file.
     */
    private fun beginCrop(source: Uri) {
        val path =
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) "${activity!!.getExternalFilesDir(null)}/YaQi/Image"
                else "${Environment.getExternalStorageDirectory()}/YaQi/Image"
        val fileLoc = File(path)
        // mkdirs creates any missing parent folders on the chosen path.
        if (!fileLoc.exists()) {
            fileLoc.mkdirs()
        }
        val destination = Uri.fromFile(File(fileLoc, "yaqi${System.currentTimeMillis()}.png"))
        // The crop is forced square and limited to 620 by 620; its result is handled in
        // onActivityResult under Crop.REQUEST_CROP.
        Crop.of(source, destination).asSquare().withMaxSize(620, 620).start(activity, this)

    }

    /**
     * The presenter pushes a picture path here; it replaces mAvatarPath, so later toTeacherBasic
     * calls send it.
     */
    override fun setImagePath(pic: String) {
        mAvatarPath=pic
        Glide.with(this).load(mAvatarPath).apply(RequestOptions.circleCropTransform().error(R.mipmap.my_ic_avatar_b)).into(view!!.findViewById<ImageView>(R.id.ivTeacherData_avatar))
    }

    /**
     * The lists are cleared and refilled in place so the adapters keep their references, while
     * area is replaced by reference. An empty pic keeps the current avatar and path; the sections
     * are then redrawn.
     */
    override fun toAllDataView(basic: Basic, intro: String, school: ArrayList<TeacherEdit>, ex: ArrayList<TeacherEdit>, area: ArrayList<String>,pic: String) {
        this.basic = basic
        this.intro = intro
        graduate.clear()
        experience.clear()
        graduate.addAll(school)
        experience.addAll(ex)
        this.area = area
        if (pic.isNotEmpty()){
            mAvatarPath=pic
            Glide.with(this).load(mAvatarPath).apply(RequestOptions.circleCropTransform().error(R.mipmap.my_ic_avatar_b)).into(view!!.findViewById<ImageView>(R.id.ivTeacherData_avatar))

        }
        updateBasic()
        updateArea()
        updateSchool()
        updateAddEx()
        updateIntro()
    }

    /**
     * Gives the presenter this fragment instance.
     */
    override fun getFragment(): TeacherDataFragment {
        return this
    }

    companion object {
        private const val RC_CAMERA_AND_LOCATION = 475
    }

}
