/*
 * Shows one editing section, chosen by the launching Intent's "type" extra, which defaults to
 * TYPE_BASIC. Once the activity exists, it sets the title and save button for that type, then
 * hands the type and Intent to the presenter and calls start. Each show method passes the host
 * activity and the nsTeacherEdit container to the matching presenter method. setPresenter must be
 * called before onActivityCreated; otherwise presenter is null and every presenter call here does
 * nothing.
 */
package com.vellatra.teacher.ui.my.edit

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.vellatra.teacher.R

import kotlinx.android.synthetic.main.fragment_teacher_edit.*

class TeacherEditFragment : Fragment(), TeacherEditContract.View {
    private var presenter: TeacherEditContract.Presenter? = null
    override fun close() {
        activity?.finish()
    }

    override fun setPresenter(presenter: TeacherEditContract.Presenter) {
        this.presenter = presenter
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_teacher_edit, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val intent = activity!!.intent
        // A type that matches no branch below leaves the title and save button as inflated, but is
        // still passed to the presenter.
        val type = intent.getIntExtra("type", TeacherEditPresenter.TYPE_BASIC)
        when (type) {
            TeacherEditPresenter.TYPE_BASIC -> {
                tvTeacherEdit_save.text = "保存"
                tvTeacherEdit_title.text = "基本信息"
                tvTeacherEdit_save.visibility = View.VISIBLE
            }
            TeacherEditPresenter.TYPE_INTRO -> {
                //简介
                tvTeacherEdit_title.text = "个人简介"
                // The intro section hides the save button, so save cannot be triggered from this
                // bar for that type.
                tvTeacherEdit_save.visibility = View.GONE
            }
            TeacherEditPresenter.TYPE_SCHOOL -> {
                //毕业院校
                tvTeacherEdit_save.text = "保存"
                tvTeacherEdit_title.text = "毕业院校"
                tvTeacherEdit_save.visibility = View.VISIBLE
            }
            TeacherEditPresenter.TYPE_EX -> {
                //教学经历
                tvTeacherEdit_save.text = "保存"
                tvTeacherEdit_title.text = "教学经历"
                tvTeacherEdit_save.visibility = View.VISIBLE
            }
            TeacherEditPresenter.TYPE_AREA -> {
                //教学区域
                tvTeacherEdit_save.text = "保存"
                tvTeacherEdit_title.text = "教学区域"
                tvTeacherEdit_save.visibility = View.VISIBLE
            }
        }
        // setType and setIntent run before start, so both are already set when start runs.
        presenter?.setType(type)
        presenter?.setIntent(activity!!.intent)
        presenter?.start()
        ivTeacherEdit_back.setOnClickListener {
            activity?.finish()
        }
        tvTeacherEdit_save.setOnClickListener {
            // The cast requires the host to be TeacherEditActivity; any other host throws
            // ClassCastException on tap.
            presenter?.save(activity as TeacherEditActivity)
        }
    }

    override fun showBasic() {
        // activity!! throws if this is called while the fragment is detached; nsTeacherEdit is
        // passed as the container for the section's views.
        presenter?.showBasic(activity!!, nsTeacherEdit)
    }

    override fun showIntro() {
        presenter?.showIntro(activity!!, nsTeacherEdit)
    }

    override fun showSchool() {
        presenter?.showSchool(activity!!, nsTeacherEdit)
    }

    override fun showEx() {
        presenter?.showEx(activity!!, nsTeacherEdit)
    }

    override fun showArea() {
        presenter?.showArea(activity!!, nsTeacherEdit)
    }

}
