/*
 * Defines the certification screen as a View and a Presenter that call each other. The View opens
 * the image dialog, exposes its context and scroll container, shows the three certification forms
 * and closes the page. The Presenter builds those forms into a given ViewGroup, stores picked
 * images by slot index, submits real-name, teacher or education data, and saves. Its intent, user
 * id and type must be set before it starts.
 */
package com.vellatra.teacher.ui.my.certification

import android.content.Context
import android.content.Intent
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import com.vellatra.teacher.base.BasePresenter
import com.vellatra.teacher.base.BaseView

/**
 * Groups both sides of one screen so they are named together. The fragment implements View and
 * receives its Presenter through setPresenter from BaseView.
 */
interface CertificationContract {
    /**
     * Implementations may narrow return types; the fragment returns FragmentActivity and
     * NestedScrollView. The index given to showImageDialog comes back to the presenter through
     * putImage with the cropped file path.
     */
    interface View : BaseView<Presenter>{
        /**
         * 拍照或选择图片Dialog
         */
        fun showImageDialog(index: Int)

        /**
         * 获取上下文
         */
        fun getCertificationContext(): Context

        /**
         * 获取ViewGroup
         */
        fun getCertificationViewGroup(): ViewGroup?

        /**
         * 显示实名认证
         */
        fun showReal()

        /**
         * 显示教师资格认证
         */
        fun showQualification()

        /**
         * 显示学历证明
         */
        fun showEducation()

        /**
         * 关闭页面
         */
        fun close()
    }

    /**
     * The fragment calls it in this order: setIntent with the activity intent, the stored user id
     * and the type, then setType, then start from BasePresenter. save receives the hosting
     * activity itself.
     */
    interface Presenter : BasePresenter {
        /**
         * 保存认证数据
         */
        fun save(activity: CertificationActivity)

        /**
         * 显示实名认证
         * @param context 上下文
         * @param viewGroup 控件View
         */
        fun showReal(context: FragmentActivity, viewGroup: ViewGroup)

        /**
         * 显示教师资格认证
         * @param context 上下文
         * @param viewGroup 控件View
         */
        fun showQualification(context: FragmentActivity, viewGroup: ViewGroup)

        /**
         * 显示学历认证
         * @param context 上下文
         * @param viewGroup 控件View
         */
        fun showEducation(context: FragmentActivity, viewGroup: ViewGroup)

        /**
         * 实名认证
         */
        fun toReal(card: String, image1: String, image2: String, image3: String, name: String)

        /**
         * 教师资格认证
         */
        fun toTeacher(image1: String, image2: String, name: String, school: String, subject: String, time: String)

        /**
         * 学历认证
         */
        fun toEducation(degree: String, image1: String, image2: String, name: String)

        /**
         * 放入图片
         */
        fun putImage(pic: String, index: Int)

        /**
         * 设置type
         */
        fun setType(type: Int)

        /**
         * 获取页面View
         */
        fun getContextView(): android.view.View?

        /**
         * 设置Intent、用户id和type
         */
        fun setIntent(intent: Intent, id: String, type: Int)
    }
}
