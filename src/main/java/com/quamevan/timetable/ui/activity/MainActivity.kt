/*
 * The week view. A ViewPager pages CourseFragment for weeks 1..24 and opens on the current week;
 * tapping the toolbar title shows or hides a week picker (WeeksAdapter). onResume redraws the
 * pages when App.change_course is set and reloads the background (bg.jpg at the bgAlpha alpha)
 * when App.change_bg is set, and offers ImportDialog once per share code when the clipboard holds
 * a shared timetable message. The toolbar menu opens the screens nothing else starts.
 */
package com.quamevan.timetable.ui.activity

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.view.Menu
import android.view.MenuItem
import android.view.View

import com.jaeger.library.StatusBarUtil
import com.raizlabs.android.dbflow.sql.language.Select
import com.quamevan.timetable.R
import com.quamevan.timetable.database.Form
import com.quamevan.timetable.database.Form_Table
import com.quamevan.timetable.ui.adapter.SwitchFormAdapter
import com.quamevan.timetable.ui.adapter.WeeksAdapter
import com.quamevan.timetable.ui.dialog.ImportDialog
import com.quamevan.timetable.ui.dialog.SwitchFormDialog
import com.quamevan.timetable.ui.fragment.CourseFragment
import com.quamevan.timetable.utility.App
import com.quamevan.timetable.utility.Config
import com.quamevan.timetable.utility.ContextHelper
import com.quamevan.timetable.utility.Utils
import com.umeng.analytics.MobclickAgent

import kotlinx.android.synthetic.main.activity_main.*

import java.io.File

class MainActivity : AppCompatActivity() {

    // The week whose page is shown, 1..24; CourseFragment asks for it through getSelected_week.
    private var selectedWeek = 1
    // The current teaching week from Utils.getNumOfWeeks, highlighted in the week picker.
    private var numOfWeeks = 1
    private lateinit var weeksAdapter: WeeksAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        StatusBarUtil.setTintColor(this, ContextHelper.getColor(R.color.colorPrimary))

        toolbar.title = ""
        setSupportActionBar(toolbar)
        // Utils.setCtvHeightAdaptive and CustomActivity size the cells from this height.
        toolbar.post { App.toolbar_height = toolbar.height }
        main_title.setOnClickListener {
            main_weeks.visibility = if (main_weeks.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }

        numOfWeeks = Utils.getNumOfWeeks()
        selectedWeek = numOfWeeks

        // Week picker: position p is week p + 1.
        weeksAdapter = WeeksAdapter(this)
        weeksAdapter.itemClickListener = object : WeeksAdapter.OnItemClickListener {
            override fun onItemClick(view: View, position: Int) {
                main_viewPager.currentItem = position
            }
        }
        weeksAdapter.numOfWeek = numOfWeeks
        weeksAdapter.selectedWeek = selectedWeek
        val layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = LinearLayoutManager.HORIZONTAL
        main_weeks.layoutManager = layoutManager
        main_weeks.adapter = weeksAdapter
        main_weeks.scrollToPosition(selectedWeek - 1)

        main_viewPager.adapter = WeekPagerAdapter(supportFragmentManager)
        main_viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                selectedWeek = position + 1
                weeksAdapter.selectedWeek = selectedWeek
                main_weeks.scrollToPosition(position)
                showTitle()
            }
        })
        main_viewPager.currentItem = selectedWeek - 1
        showTitle()
    }

    /**
     * The week picked in the pager; CourseFragment reads it when its page was made with week 0.
     */
    fun getSelected_week(): Int {
        return selectedWeek
    }

    private fun showTitle() {
        val form = Select().from(Form::class.java).where(Form_Table.formId.eq(App.formId)).querySingle()
        main_title.text = "${form?.name ?: ""} 第${selectedWeek}周"
    }

    // Public because SwitchFormDialog calls it after switching the current form.
    public override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
        refresh()
        checkClipboard()
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Newer systems hand the clipboard only to the focused window, which comes after onResume.
        if (hasFocus) checkClipboard()
    }

    /**
     * Applies the flags other screens set: a new background, and changed courses, form or week.
     */
    private fun refresh() {
        // CustomActivity sets change_course when it is left, so a new bgAlpha shows too.
        if (App.change_bg || App.change_course) {
            showBackground()
            App.change_bg = false
        }
        if (App.change_course) {
            App.change_course = false
            val week = Utils.getNumOfWeeks()
            if (week != numOfWeeks) {
                // The current week was set again: move to it.
                numOfWeeks = week
                weeksAdapter.numOfWeek = numOfWeeks
                main_viewPager.currentItem = numOfWeeks - 1
                // Redraws the picker with the new highlight.
                weeksAdapter.selectedWeek = selectedWeek
            }
            showTitle()
            rebuildPages()
        }
    }

    /**
     * Recreates the views of the pages the pager holds, so they draw the stored courses again. The
     * pages it has let go build anew when they come back. Detach and attach go in separate
     * transactions, so each view is dropped before it is made again.
     */
    private fun rebuildPages() {
        val fragments = supportFragmentManager.fragments
        if (fragments.isEmpty()) return
        val detach = supportFragmentManager.beginTransaction()
        for (fragment in fragments) detach.detach(fragment)
        detach.commitNow()
        val attach = supportFragmentManager.beginTransaction()
        for (fragment in fragments) attach.attach(fragment)
        attach.commitNow()
    }

    private fun showBackground() {
        val file = File(getExternalFilesDir(null), "bg.jpg")
        val bitmap = if (file.exists()) BitmapFactory.decodeFile(file.path) else null
        if (bitmap != null) {
            main_bg.setImageBitmap(bitmap)
            main_bg.imageAlpha = Config(this).get(Config.BG_ALPHA, 200)
        } else {
            main_bg.setImageDrawable(null)
        }
    }

    /**
     * Offers the import when the clipboard holds the message MyFormsActivity writes for a share
     * ("…分享来自 <from> 的课表…轻口令：<code>"); each code is offered once per run of the app.
     */
    private fun checkClipboard() {
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = clipboard.primaryClip ?: return
        if (clip.itemCount == 0) return
        val text = clip.getItemAt(0).text?.toString() ?: return
        val match = SHARE_MESSAGE.find(text) ?: return
        val from = match.groupValues[1]
        val code = match.groupValues[2]
        if (code == offeredCode) return
        offeredCode = code
        val dialog = ImportDialog(this, from, code)
        // The import makes the new form current and sets App.change_course.
        dialog.setOnDismissListener { refresh() }
        dialog.show()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.main_addCourse -> {
                val intent = Intent(this, AddCourseActivity::class.java)
                intent.putExtra("formId", App.formId)
                startActivityForResult(intent, 1)
            }
            R.id.main_myForms -> startActivity(Intent(this, MyFormsActivity::class.java))
            R.id.main_switchForm -> {
                val dialog = SwitchFormDialog(this, true)
                dialog.onAddFormClick = object : SwitchFormAdapter.OnAddFormClick {
                    override fun onClick() {
                        dialog.dismiss()
                        startActivity(Intent(this@MainActivity, NewFormActivity::class.java).putExtra("type", 1))
                    }
                }
                dialog.show()
            }
            R.id.main_import -> startActivity(Intent(this, ImportActivity::class.java))
            R.id.main_backup -> startActivity(Intent(this, BackupActivity::class.java))
            R.id.main_custom -> startActivity(Intent(this, CustomActivity::class.java))
            R.id.main_setting -> startActivity(Intent(this, SettingActivity::class.java))
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * AddCourseActivity (request 1) returns 1 after saving; EditCourseActivity, started by
     * CourseFragment with request 0, returns 3 after saving and 2 after deleting. onResume, which
     * follows, redraws the pages.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if ((requestCode == 1 && resultCode == 1) || (requestCode == 0 && (resultCode == 3 || resultCode == 2))) {
            App.change_course = true
        }
    }

    /**
     * One page per week, 1..24.
     */
    private class WeekPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
        override fun getItem(position: Int): Fragment {
            return CourseFragment.newInstance(position + 1)
        }

        override fun getCount(): Int {
            return 24
        }
    }

    companion object {
        private val SHARE_MESSAGE = Regex("分享来自 (.+?) 的课表.*轻口令：(\\S+)")
        // The last share code offered, so the same message is not offered again.
        private var offeredCode: String? = null
    }
}
