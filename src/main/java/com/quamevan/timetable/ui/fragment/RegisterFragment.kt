/*
 * Runs a two-step email flow for either account registration or password reset: the user enters an
 * email, the server is asked to send a code, then the code and a password are sent for
 * verification. The mode comes from the "type" argument read in onCreate, and initial, run from
 * onViewCreated, relabels the screen for reset and sets op to "1". One button drives both steps
 * through its tag: TAG_SENDEMAIL calls register, and a successful send switches the tag to
 * TAG_VERIFY so the next click calls verifyEmail. Both requests are delayed one second, run on the
 * io scheduler, handled on the main thread and tracked in disposables, while a 60-second timer
 * gates the resend link.
 */
package com.quamevan.timetable.ui.fragment

import android.os.Bundle
import android.os.CountDownTimer
import android.support.v4.app.Fragment
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewSwitcher

import com.rey.material.widget.ProgressView
import com.quamevan.timetable.R
import com.quamevan.timetable.net.RetrofitHelper
import com.quamevan.timetable.net.ServiceAPI
import com.quamevan.timetable.net.bean.Result
import com.quamevan.timetable.utility.ContextHelper
import com.quamevan.timetable.utility.Utils
import com.xw.repo.XEditText

import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

class RegisterFragment : Fragment() {
    /**
     * True selects registration and false selects password reset; it stays true when the fragment
     * has no arguments.
     */
    private var registerOrForgot = true


    /**
     * Sent as the "op" request parameter: "0" for registration, "1" once initial sees reset mode;
     * verifyEmail also uses it to pick the success message.
     */
    private var op = "0"
    /**
     * Assigned only when a send click passes validation; verification and the resend link reuse
     * this value.
     */
    private lateinit var email: String
    /**
     * Once the resend link sets this, it stays true, and register then leaves the progress view,
     * button and page switcher alone.
     */
    private var isResend = false
    private var TAG_SENDEMAIL = 0
    private val TAG_VERIFY = 1

    /**
     * Created in initial, restarted on every successful send, and cancelled on successful
     * verification and in onDestroy.
     */
    private var downTimer: CountDownTimer? = null
    // The send and verify requests in flight; disposed with the view, so that their callbacks
    // never call requireView once it is gone.
    private val disposables = CompositeDisposable()

    /**
     * Needs the fragment's view to exist, because every step looks widgets up through requireView,
     * which is why it runs from onViewCreated.
     */
    fun initial() {
        requireView().findViewById<Toolbar>(R.id.register_toolbar).setNavigationIcon(R.drawable.icon_back_blue)
        requireView().findViewById<Toolbar>(R.id.register_toolbar).setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                fragmentManager?.popBackStack()
            }
        })

        // Starting with the send tag makes the first click take the send branch.
        requireView().findViewById<Button>(R.id.register_btn).tag = TAG_SENDEMAIL
        requireView().findViewById<Button>(R.id.register_btn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (requireView().findViewById<Button>(R.id.register_btn).tag == TAG_SENDEMAIL) {
                    val email = requireView().findViewById<XEditText>(R.id.register_et_email).text.toString()
                    if (email.isEmpty()) {
                        Toast.makeText(context, "请输入邮箱", Toast.LENGTH_SHORT).show()
                    } else if (Pattern.matches("^[a-z0-9A-Z]([-|\\.]?[a-z0-9A-Z])+@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}\$", email)) {
                        // The local variable shadows the field, so the qualified name is needed to
                        // store the address for the later steps.
                        this@RegisterFragment.email = email
                        register(op, email)
                    } else {
                        Toast.makeText(context, "邮箱格式错误，请重新输入", Toast.LENGTH_SHORT).show()
                    }
                } else if (requireView().findViewById<Button>(R.id.register_btn).tag == TAG_VERIFY) {
                    val code = requireView().findViewById<XEditText>(R.id.register_et_code).text.toString()
                    val password = requireView().findViewById<XEditText>(R.id.register_et_password).text.toString()
                    // The code check and the password check are independent, so both toasts can
                    // appear; the request goes out only when both fields are filled.
                    if (code.isEmpty()) {
                        Toast.makeText(context, "请输入验证码", Toast.LENGTH_SHORT).show()
                    }
                    if (password.isEmpty()) {
                        Toast.makeText(context, "请输入密码", Toast.LENGTH_SHORT).show()
                    }
                    if (code.isNotEmpty() && password.isNotEmpty()) {
                        verifyEmail(op, email, code, password)
                    }
                }
            }
        })

        requireView().findViewById<TextView>(R.id.register_backToLogin).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                fragmentManager?.popBackStack()
            }
        })

        requireView().findViewById<TextView>(R.id.register_resend)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Setting the flag before the call makes the callbacks skip the progress toggle
                // and keeps the switcher from advancing past the page already shown.
                isResend = true
                register(op, email)
            }
        })

        // These animations play when register's first successful send moves the switcher to its
        // next page.
        requireView().findViewById<ViewSwitcher>(R.id.register_viewSwitcher).setInAnimation(context, R.anim.push_left_in)
        requireView().findViewById<ViewSwitcher>(R.id.register_viewSwitcher).setOutAnimation(context, R.anim.push_left_out)

        // Reset mode swaps the labels and hints, and sets op so that both requests ask for a
        // password change.
        if (registerOrForgot == false) {
            requireView().findViewById<TextView>(R.id.register_title).setText("忘记密码")
            requireView().findViewById<Button>(R.id.register_btn).text = "立即找回"
            requireView().findViewById<XEditText>(R.id.register_et_email).hint = "请输入已注册的邮箱"
            requireView().findViewById<XEditText>(R.id.register_et_password).hint = "请输入要设置的新密码"
            requireView().findViewById<TextView>(R.id.register_backToLogin).setText("想起来了？返回登录")
            op = "1"
        }

        // Counts down from 60 s in 1 s steps; integer division shows whole seconds, so 45300 ms
        // remaining reads "45s". Each tick keeps the resend link unclickable, and onFinish
        // restores its label and makes it clickable again.
        downTimer = object : CountDownTimer(60 * 1000, 1000) {
            override fun onFinish() {
                requireView().findViewById<TextView>(R.id.register_resend)?.setText("没收到验证码？重新发送")
                requireView().findViewById<TextView>(R.id.register_resend)?.setClickable(true)
            }

            override fun onTick(millisUntilFinished: Long) {
                requireView().findViewById<TextView>(R.id.register_resend)?.setText("没收到验证码？重新发送（" + millisUntilFinished / 1000 + "s）")
                requireView().findViewById<TextView>(R.id.register_resend)?.setClickable(false)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initial()
    }

    /**
     * Enter uses push_left_in and exit uses push_right_out, whatever transit or nextAnim the
     * transaction asked for.
     */
    override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): Animation {
        return if (enter) {
            AnimationUtils.loadAnimation(context, R.anim.push_left_in)
        } else {
            AnimationUtils.loadAnimation(context, R.anim.push_right_out)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_register, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The flag is read under the same "type" key that newInstance writes.
        arguments?.let {
            registerOrForgot = it.getBoolean("type")
        }
    }

    /**
     * newInstance packs the mode flag into the arguments bundle, which outlives recreation, rather
     * than passing it to a constructor.
     */
    companion object {
        /**
         * @param registerOrForgot  true: 注册，false: 修改密码
         */
        fun newInstance(registerOrForgot: Boolean): RegisterFragment {
            val fragment = RegisterFragment()
            val bundle = Bundle(1)
            bundle.putBoolean("type", registerOrForgot)
            fragment.arguments = bundle
            return fragment
        }
    }

    // 发送验证码
    private fun register(op: String, email: String) {
        // A service proxy is created on every call; the request carries only the mode and the
        // address.
        val service = RetrofitHelper().getInstance().create(ServiceAPI.Register::class.java)
        val params = mapOf("op" to op, "email" to email)
        service.register(params)
                .delay(1, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<Result<Void>> {
                    // On the first send the progress view is swapped back for the button once the
                    // stream ends; resends never swapped them.
                    override fun onComplete() {
                        if (!isResend) {
                            requireView().findViewById<ProgressView>(R.id.register_pv)?.visibility = View.GONE
                            requireView().findViewById<Button>(R.id.register_btn)?.visibility = View.VISIBLE
                        }
                    }

                    override fun onSubscribe(d: Disposable) {
                        // Added before any UI change so that onDestroyView can dispose the request
                        // even while it is still waiting out the one-second delay.
                        disposables.add(d)
                        if (!isResend) {
                            requireView().findViewById<ProgressView>(R.id.register_pv)?.visibility = View.VISIBLE
                            requireView().findViewById<Button>(R.id.register_btn)?.visibility = View.GONE
                        }
                    }

                    override fun onNext(t: Result<Void>) {

                        // Status 1 means the code was sent: the button becomes the confirm step
                        // and the timer restarts; only the first send advances the switcher, since
                        // a resend is already on the code page.
                        if (t.status == 1) {
                            Toast.makeText(context, "验证码已发送至邮箱，请查收", Toast.LENGTH_SHORT).show()

                            requireView().findViewById<Button>(R.id.register_btn).text = "确认"
                            requireView().findViewById<Button>(R.id.register_btn).tag = TAG_VERIFY

                            if (!isResend) {
                                requireView().findViewById<ViewSwitcher>(R.id.register_viewSwitcher).showNext()
                            }
                            downTimer?.start()
                        } else {
                            // Any other status shows the server's message and leaves the tag
                            // unchanged, so the next click tries sending again.
                            Toast.makeText(context, t.msg, Toast.LENGTH_SHORT).show()
                            return
                        }
                    }

                    // Restores the button on a first-send failure so the user can retry, then
                    // reports the error through Utils.
                    override fun onError(e: Throwable) {
                        if (!isResend) {
                            requireView().findViewById<ProgressView>(R.id.register_pv)?.visibility = View.GONE
                            requireView().findViewById<Button>(R.id.register_btn)?.visibility = View.VISIBLE
                        }
                        Utils.showNetworkError(e, true)
                    }

                })
    }

    // 验证邮箱和码
    private fun verifyEmail(op: String, email: String, code: String, password: String) {
        // Sends the mode, the stored email and the entered code and password in a single request.
        val service = RetrofitHelper().getInstance().create(ServiceAPI.VerifyEmail::class.java)
        val params = mapOf("op" to op, "email" to email, "code" to code, "password" to password)
        service.verify(params)
                .delay(1, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<Result<Void>> {
                    override fun onComplete() {
                        // Hides the progress view and shows the button again after a verify call
                        // ends, whether it succeeded or the server refused it.
                        requireView().findViewById<ProgressView>(R.id.register_pv)?.visibility = View.GONE
                        requireView().findViewById<Button>(R.id.register_btn)?.visibility = View.VISIBLE
                    }

                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                        requireView().findViewById<ProgressView>(R.id.register_pv)?.visibility = View.VISIBLE
                        requireView().findViewById<Button>(R.id.register_btn)?.visibility = View.GONE

                    }

                    override fun onNext(t: Result<Void>) {
                        if (t.status == 1) {
                            // On success the message follows the mode, the countdown is stopped,
                            // and the hosting activity is finished, which leaves the flow.
                            if (op == "0") {
                                Toast.makeText(ContextHelper.getContext(), "注册成功", Toast.LENGTH_SHORT).show()
                            } else {
                                Toast.makeText(ContextHelper.getContext(), "修改密码成功", Toast.LENGTH_SHORT).show()
                            }
                            downTimer?.cancel()
                            activity?.finish()
                        } else {
                            // A rejected code or password shows the server's message and keeps the
                            // fragment on the code page for another try.
                            Toast.makeText(context, t.msg, Toast.LENGTH_SHORT).show()
                            return
                        }
                    }

                    override fun onError(e: Throwable) {
                        // On failure the button comes back so the user can retry verification.
                        requireView().findViewById<ProgressView>(R.id.register_pv)?.visibility = View.GONE
                        requireView().findViewById<Button>(R.id.register_btn)?.visibility = View.VISIBLE
                        Utils.showNetworkError(e, true)
                    }

                })

    }

    override fun onDestroyView() {
        // clear disposes the tracked requests but, unlike dispose, keeps the container usable if
        // the view is created again, and it runs before super tears the view down.
        disposables.clear()
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the countdown so no further ticks are scheduled once the fragment itself is
        // destroyed.
        downTimer?.cancel()
    }
}
