/*
 * Shows a refreshable order list whose adapter, item layout and reload call depend on the stored
 * app_type value: "1" gives the student list, and any other value gives the teacher list.
 * onActivityCreated sets up the list, passes type and user_id to the presenter and starts it.
 * Answers come back through setStudentData, setTeacherData or error(), and each of these ends the
 * refresh spinner. Teacher rows can start a payment. The toPay callback runs the Alipay PayTask on
 * a worker thread and posts the result to mHandler, which calls getPayState. paySuccessful then
 * reloads the list.
 */
package com.vellatra.teacher.ui.order

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.alipay.sdk.app.PayTask
import com.vellatra.teacher.R
import com.vellatra.teacher.adapter.OrderStudentAdapter
import com.vellatra.teacher.adapter.OrderTeacherAdapter
import com.vellatra.teacher.model.OrderStudent
import com.vellatra.teacher.model.OrderTeacher
import com.vellatra.teacher.pay.PayResult
import com.vellatra.teacher.showToast
import com.vellatra.teacher.utils.SPUtil
import com.vellatra.teacher.utils.adapter.MultiItemTypeAdapter

class OrderFragment : Fragment(), OrderContract.View {

    /**
     * onActivityCreated creates only one of these two lists, chosen by type. The data setters
     * later replace it with the list passed in.
     */
    private var teacher: ArrayList<OrderTeacher>? = null
    private var student: ArrayList<OrderStudent>? = null
    private var mTeacherAdapter: OrderTeacherAdapter? = null
    private var mStudentAdapter: OrderStudentAdapter? = null
    /**
     * Set only through setPresenter. Until then it is null, and every presenter?. call below does
     * nothing.
     */
    private var presenter: OrderContract.Presenter? = null
    // Receives the Alipay result posted from the pay thread and asks the server for the order state
    private val mHandler = object : Handler() {
        // Handler() with no Looper binds to the thread that creates the fragment, so this runs
        // there and not on the pay thread.
        override fun handleMessage(msg: Message) {
            // 12 is the what code set in toPay. Any other message is ignored.
            if (msg.what == 12) {
                val resultInfo = msg.obj as MutableMap<String, String>
                PayResult(resultInfo)
                if (this@OrderFragment.presenter != null) {
                    // The order number comes from the data bundle, not from obj, which holds the
                    // pay result map.
                    val orderNO = msg.data.getString("orderNo")
                    this@OrderFragment.presenter!!.getPayState(orderNO!!)
                }
            }
        }
    }

    override fun setPresenter(presenter: OrderContract.Presenter) {
        this.presenter = presenter
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_order, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        requireView().findViewById<ImageView>(R.id.ivOrder_back).setOnClickListener { activity?.finish() }
        requireView().findViewById<RecyclerView>(R.id.rvOrder).layoutManager = LinearLayoutManager(activity)
        // Type "1" selects the student list below. Any other value, for example "2", selects the
        // teacher list and its pay listener.
        val type = SPUtil.get(activity!!, "app_type", "1")
        val id = SPUtil.get(activity!!, "user_id", "0")
        if (type == "1") {
            student = ArrayList()
            mStudentAdapter = OrderStudentAdapter(activity!!, R.layout.layout_order_student_item, student!!)
            requireView().findViewById<RecyclerView>(R.id.rvOrder).adapter = mStudentAdapter
            mStudentAdapter?.setOnItemClickListener(object : MultiItemTypeAdapter.OnItemClickListener<OrderStudent> {
                override fun onItemClick(view: View, holder: RecyclerView.ViewHolder, o: OrderStudent, position: Int) {
                    val intent = Intent(activity!!, OrderDetailActivity::class.java)
                    intent.putExtra("id", o.id)
                    startActivity(intent)
                }

                override fun onItemLongClick(view: View, holder: RecyclerView.ViewHolder, o: OrderStudent, position: Int): Boolean {
                    return false
                }
            })
        } else {
            teacher = ArrayList()
            mTeacherAdapter = OrderTeacherAdapter(activity!!, R.layout.layout_order_teacher_item, teacher!!)
            requireView().findViewById<RecyclerView>(R.id.rvOrder).adapter = mTeacherAdapter
            mTeacherAdapter?.setOnItemClickListener(object : MultiItemTypeAdapter.OnItemClickListener<OrderTeacher> {
                override fun onItemClick(view: View, holder: RecyclerView.ViewHolder, o: OrderTeacher, position: Int) {
                    val intent = Intent(activity!!, OrderDetailActivity::class.java)
                    intent.putExtra("id", o.id)
                    startActivity(intent)
                }

                override fun onItemLongClick(view: View, holder: RecyclerView.ViewHolder, o: OrderTeacher, position: Int): Boolean {
                    return false
                }
            })
            mTeacherAdapter?.onPayListener = object: OrderTeacherAdapter.OnPayListener {
                override fun onClickPay(oId: String) {
                    // id and type are captured as they were read above, so later changes to the
                    // stored values do not reach this call.
                    presenter?.getPay(activity!!, oId, id, type)
                }

            }
        }
        requireView().findViewById<SwipeRefreshLayout>(R.id.swOrder).setColorSchemeResources(R.color.colorAccent)
        // The spinner is turned on before start(). Each data callback and error() turns it off
        // again.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swOrder).isRefreshing = true
        presenter?.setType(type, id)
        presenter?.start()
        // A pull reloads only the list that matches the type captured here.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swOrder).setOnRefreshListener {
            if (type == "1") {
                presenter?.getStudentData()
            } else {
                presenter?.getTeacherData()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The presenter is stopped when the fragment itself is destroyed, not when its view goes
        // away.
        presenter?.stop()
    }

    override fun setTeacherData(list: ArrayList<OrderTeacher>) {
        requireView().findViewById<SwipeRefreshLayout>(R.id.swOrder).isRefreshing = false
        // The field now holds the passed list, so a later error() clears this list and not the one
        // built in onActivityCreated.
        this.teacher = list
        // An empty result shows the error view and empties the adapter too.
        if (teacher == null || teacher!!.isEmpty()) {
            requireView().findViewById<LinearLayout>(R.id.flOrder_error).visibility = View.VISIBLE
        } else {
            requireView().findViewById<LinearLayout>(R.id.flOrder_error).visibility = View.GONE
        }
        if (teacher != null) {
            mTeacherAdapter?.setmDatas(teacher!!)
            mTeacherAdapter?.notifyDataSetChanged()
        }
    }

    override fun setStudentData(list: ArrayList<OrderStudent>) {
        requireView().findViewById<SwipeRefreshLayout>(R.id.swOrder).isRefreshing = false
        this.student = list
        if (student == null || student!!.isEmpty()) {
            requireView().findViewById<LinearLayout>(R.id.flOrder_error).visibility = View.VISIBLE
        } else {
            requireView().findViewById<LinearLayout>(R.id.flOrder_error).visibility = View.GONE
        }
        if (student != null) {
            mStudentAdapter?.setmDatas(student!!)
            mStudentAdapter?.notifyDataSetChanged()
        }
    }

    /**
     * Clears whichever cached list exists, in place, then notifies both adapters. Only one adapter
     * is non-null, so the other notify does nothing.
     */
    override fun error() {
        requireView().findViewById<SwipeRefreshLayout>(R.id.swOrder).isRefreshing = false
        if (student != null && !student!!.isEmpty()) {
            student!!.clear()
        }
        if (teacher != null && !teacher!!.isEmpty()) {
            teacher!!.clear()
        }
        requireView().findViewById<LinearLayout>(R.id.flOrder_error).visibility = View.VISIBLE
        mTeacherAdapter?.notifyDataSetChanged()
        mStudentAdapter?.notifyDataSetChanged()
    }

    override fun error(error: String) {
        // Only shows a toast. The spinner and the list stay as they are.
        showToast(error)
    }

    override fun paySuccessful() {
        showToast("支付成功")
        requireView().findViewById<SwipeRefreshLayout>(R.id.swOrder).isRefreshing = true
        // app_type is read again here, not kept from onActivityCreated, and then the matching list
        // is reloaded with the spinner on.
        val type = SPUtil.get(activity!!, "app_type", "1")
        if (type == "1") {
            presenter?.getStudentData()
        } else {
            presenter?.getTeacherData()
        }
    }

    override fun toPay(orderNO: String, resp: String, sign: String) {
        // An empty resp ends here, without starting a payment or sending a message.
        if (TextUtils.isEmpty(resp)) {
            return
        }
        // payV2 blocks until the payment flow ends, so it runs on a new thread. Only the Handler
        // message comes back to the fragment's thread.
        val payRunnable = Runnable {
            val alipay = PayTask(activity)
            val result = alipay.payV2(resp, true)
            val msg = Message()
            msg.what = 12
            msg.obj = result
            msg.data.putString("orderNo", orderNO)
            mHandler.sendMessage(msg)
        }
        val payThread = Thread(payRunnable)
        payThread.start()
    }

}
