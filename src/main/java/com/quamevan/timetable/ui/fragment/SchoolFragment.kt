/*
 * Loads the list of schools from the network and shows it in a vertical RecyclerView, opening an
 * import page or a web page for the tapped school. When the view exists, initial subscribes to the
 * school request on the io scheduler, splits the returned list into single schools and delivers
 * them on the main thread. onSubscribe shows the loading text, onNext appends to schools, and
 * onComplete builds the adapter over that list and shows it. The subscription lives in disposables
 * until onDestroyView.
 */
package com.quamevan.timetable.ui.fragment

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.quamevan.timetable.R
import com.quamevan.timetable.net.RetrofitHelper
import com.quamevan.timetable.net.ServiceAPI
import com.quamevan.timetable.net.bean.School
import com.quamevan.timetable.ui.fragment.adapter.SchoolAdapter
import com.quamevan.timetable.utility.Utils

import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class SchoolFragment : Fragment() {
    /**
     * Filled one item at a time by onNext; the adapter is only built in onComplete, so it receives
     * the whole list at once.
     */
    val schools = mutableListOf<School>()
    // The list request in flight; disposed with the view, so that its callbacks never call
    // requireView once it is gone.
    private val disposables = CompositeDisposable()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_school, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initial()
    }

    private fun initial() {
        val manager = LinearLayoutManager(context)
        manager.orientation = LinearLayoutManager.VERTICAL
        requireView().findViewById<RecyclerView>(R.id.school_recyclerView).layoutManager = manager
        val service = RetrofitHelper().instance.create(ServiceAPI.GetSchool::class.java)
        // flatMap turns each emitted list into separate School items; an empty list means onNext
        // never runs and onComplete shows an empty adapter.
        service.school.subscribeOn(Schedulers.io())
                .flatMap { Observable.fromIterable(it) }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<School> {
                    override fun onComplete() {
                        val adapter = SchoolAdapter(context, schools)
                        adapter.setOnItemClickListener(object : SchoolAdapter.OnItemClickListener {
                            override fun onItemClick(view: View, position: Int) {
                                // If the fragment has no manager, the ?. chain below does nothing
                                // and the tap is ignored.
                                val transaction = fragmentManager?.beginTransaction()
                                transaction?.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out,
                                        R.anim.push_right_in, R.anim.push_right_out)
                                // The school type decides between the import page and the web page
                                when (schools[position].type) {
                                    // Both branches add the page over import_frameLayout and push
                                    // it on the back stack, so Back returns to this list; a type
                                    // other than 0 or 1 matches neither branch.
                                    0 -> transaction?.add(R.id.import_frameLayout, ImportFragment.newInstance(schools[position]))?.addToBackStack(null)?.commit()
                                    1 -> transaction?.add(R.id.import_frameLayout, WebViewFragment.newInstance(schools[position]))?.addToBackStack(null)?.commit()
                                }
                            }
                        })
                        requireView().findViewById<RecyclerView>(R.id.school_recyclerView)?.adapter = adapter
                        requireView().findViewById<RecyclerView>(R.id.school_recyclerView)?.visibility = View.VISIBLE
                        requireView().findViewById<TextView>(R.id.school_loading)?.visibility = View.GONE
                    }

                    // Hides the list before any item arrives.
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                        requireView().findViewById<RecyclerView>(R.id.school_recyclerView)?.visibility = View.GONE
                        requireView().findViewById<TextView>(R.id.school_loading)?.visibility = View.VISIBLE
                    }

                    override fun onNext(t: School) {
                        schools.add(t)
                    }

                    // After an error the list stays hidden and the loading text becomes a failure
                    // message; schools already received stay in the list.
                    override fun onError(e: Throwable) {
                        Utils.showNetworkError(e, true)
                        requireView().findViewById<TextView>(R.id.school_loading)?.text = "列表加载失败,请重试"
                    }
                })

    }

    override fun onDestroyView() {
        // clear disposes the running request but, unlike dispose, still lets the container accept
        // later subscriptions.
        disposables.clear()
        super.onDestroyView()
    }
}
