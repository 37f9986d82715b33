/*
 * Login screen. Its toolbar back icon finishes the activity. The register and forgot-password
 * links push a RegisterFragment onto the back stack. The login button checks both fields and then
 * calls login. login sends the credentials through a Retrofit service on the io scheduler. It
 * stores the returned user in Config and moves to the main thread, where an observer holds the
 * button disabled while the request runs and restores it on completion or error. A status of 0
 * becomes a NetworkException, so that case ends in onError, not onComplete.
 */
package com.quamevan.timetable.ui.fragment

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import com.quamevan.timetable.R
import com.quamevan.timetable.net.NetworkException
import com.quamevan.timetable.net.RetrofitHelper
import com.quamevan.timetable.net.ServiceAPI
import com.quamevan.timetable.net.bean.Result
import com.quamevan.timetable.net.bean.User
import com.quamevan.timetable.utility.Config
import com.quamevan.timetable.utility.ContextHelper
import com.quamevan.timetable.utility.Utils

import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.fragment_login.*

class LoginFragment: Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_login,container,false)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // initial must run here, after the view exists, because the synthetic view properties are
        // looked up in this fragment's view.
        initial()
    }
    fun initial() {
        frag_login_toolbar.setNavigationIcon(R.drawable.icon_back)
        frag_login_toolbar.setNavigationOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                activity?.finish()
            }
        })
        frag_login_register.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                val fragment = RegisterFragment.newInstance(true)
                // add rather than replace keeps this fragment underneath, so popping the back
                // stack returns to the login form.
                fragmentManager?.beginTransaction()?.add(R.id.login_frameLayout,fragment)?.addToBackStack(null)?.commit()
            }
        })
        frag_login_forget.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                val fragment = RegisterFragment.newInstance(false)
                fragmentManager?.beginTransaction()?.add(R.id.login_frameLayout, fragment)?.addToBackStack(null)?.commit()
            }
        })
        frag_login_btn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view:View?) {
                val email = frag_login_et_email.text.toString()
                val password = frag_login_et_password.text.toString()
                // Both checks run independently, so with both fields empty two toasts are shown
                // and login is skipped.
                if(email.isEmpty()){ Toast.makeText(context, "请输入注册邮箱",Toast.LENGTH_SHORT).show() }
                if(password.isEmpty()){ Toast.makeText(context,"请输入密码",Toast.LENGTH_SHORT).show() }
                if(email.isNotEmpty() && password.isNotEmpty()) {
                    login(email,password)
                }
            }
        })
    }
    fun login(email: String, password: String) {
        //提交数据
        RetrofitHelper()
                .getInstance()
                .create(ServiceAPI.Login::class.java)
                .login(mapOf("email" to email, "password" to password))
                .delay(1,TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .doOnNext(object : Consumer<Result<User>> {
                    override fun accept(t: Result<User>) {
                        // Throwing inside doOnNext turns the emission into an error, so onComplete
                        // never runs and onError reports the message.
                        if(t.status==0){
                          throw NetworkException(t.msg) //自定义异常
                        }
                        if(t.status==1){
                            // Runs on the io thread; a status other than 0 or 1 saves nothing and
                            // still reaches onComplete.
                            val config = Config(context)
                            config.set("email",t.data.email)
                            config.set("password",t.data.password)
                            config.set("username",t.data.user_name)
                            config.set("isLogin",true)
                        }
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<Result<User>> {
                    override fun onComplete() {
                        // The safe call skips button updates when the view lookup returns null.
                        frag_login_btn?.let {
                            frag_login_btn.isEnabled = true
                            frag_login_btn.setText("立即登录")
                        }
                        Toast.makeText(ContextHelper.getContext(), "登录成功", Toast.LENGTH_SHORT).show()
                        activity?.finish()//一次性将登录页和注册页都关闭

                    }

                    // Disabling the button here blocks further taps from starting a second request
                    // while this one is pending.
                    override fun onSubscribe(d: Disposable) {
                        frag_login_btn?.let {
                            frag_login_btn.setText("正在登录...")
                            frag_login_btn.isEnabled = false
                        }
                    }

                    // Nothing to do per item; saving happens in doOnNext and UI updates in
                    // onComplete.
                    override fun onNext(t: Result<User>) {

                    }

                    // The button is restored before and after the error display so the user can
                    // retry.
                    override fun onError(e: Throwable) {
                        frag_login_btn?.let {
                            frag_login_btn.setText("立即登录")
                        }
                        Utils.showNetworkError(e,true)
                        frag_login_btn?.let{
                            frag_login_btn.isEnabled = true
                        }
                    }
                })

    }

}
