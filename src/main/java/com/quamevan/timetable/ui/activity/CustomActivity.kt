package com.quamevan.timetable.ui.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.AppCompatRadioButton
import android.view.View
import android.widget.SeekBar
import android.widget.Toast
import com.jaeger.library.StatusBarUtil
import com.rey.material.widget.Switch
import com.quamevan.timetable.R
import com.quamevan.timetable.utility.App
import com.quamevan.timetable.utility.Config
import com.quamevan.timetable.utility.ContextHelper
import com.quamevan.timetable.utility.Utils
import com.umeng.analytics.MobclickAgent
import kotlinx.android.synthetic.main.activity_custom.*
import java.io.File

/**
 * Settings screen for the timetable's look and its home-screen widget. Each control is loaded from
 * Config when the screen opens and writes its own key back when changed, so nothing is saved in
 * bulk. Background images go from the picker to the crop action and end up as bg.jpg.
 */
class CustomActivity : AppCompatActivity(),View.OnClickListener {

    /**
     * Shared preference store that every control reads on start and writes on change. Keys used
     * here include headerWhite, enableWidgetTop, enableWidgetBottom, widgetStyle,
     * enableWidgetLaunch, enablePane, ctvSize, ctvAlpha, ctvHeight, ctvAdaptive, bgAlpha,
     * widgetSize and widgetAlpha.
     */
    private val config = Config(ContextHelper.getContext())
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_custom)
        StatusBarUtil.setTintColor(this, ContextHelper.getColor(R.color.colorPrimary))
        toolbar.title = ""
        setSupportActionBar(toolbar)
        toolbar.setNavigationIcon(R.drawable.icon_back)
        toolbar.setNavigationOnClickListener { this.finish() }

        // The whole row is clickable, not just its switch; onClick either toggles the row's switch
        // or starts the picture flow.
        bg_pick_form_album.setOnClickListener(this)
        set_white.setOnClickListener(this)
        set_pane.setOnClickListener(this)
        bg_default.setOnClickListener(this)
        set_widget_alpha.setOnClickListener(this)
        set_ctv_height.setOnClickListener(this)
        set_widget_launch.setOnClickListener(this)
        set_widget_enable_bottom.setOnClickListener(this)
        set_widget_enable_top.setOnClickListener(this)

        // Runs after setContentView so the synthetic view references resolve.
        initial()
    }

    private fun initial() {
        //header字体颜色设置
        var header_white = config.get("headerWhite",false)
        // The saved state is applied before the listener is attached, so restoring it does not
        // trigger a write back to config.
        sw_white.isChecked = header_white
        sw_white.setOnCheckedChangeListener { widget, checked -> config.set("headerWhite",checked)}

        //桌面控件顶部和底部开关
        var enable_widget_top = config.get("enableWidgetTop",true)
        sw_widget_enable_top.isChecked = enable_widget_top
        sw_widget_enable_top.setOnCheckedChangeListener { widget, checked -> config.set("enableWidgetTop",checked)}

        var enable_widget_bottom = config.get("enableWidgetBottom",true)
        sw_widget_enable_bottom.isChecked = enable_widget_bottom
        sw_widget_enable_bottom.setOnCheckedChangeListener{widget, checked ->config.set("enableWidgetBottom",checked)}

        //desktop widget风格
        rg_widget_style.check(ContextHelper.getId("rb_widget_style_" + config.get("widgetStyle",0)))
        // The radio button ids follow the pattern rb_widget_style_N, and each button's tag holds N
        // as a string. A saved style of 0 checks rb_widget_style_0, and choosing a button stores
        // its tag parsed as an Int.
        rg_widget_style.setOnCheckedChangeListener { _, checkedId ->
            val rb = findViewById<View>(checkedId)
            config.set("widgetStyle", (rb.tag as String).toInt())
        }

        //widget点击启动开关
        var enable_widgetLaunch = config.get("enableWidgetLaunch",true)
        sw_widget_launch.isChecked = enable_widgetLaunch
        sw_widget_launch.setOnCheckedChangeListener{widget, checked -> config.set("enableWidgetLaunch",checked)}

        //pane开关
        var enable_pane = config.get("enablePane",true)
        sw_pane.isChecked = enable_pane
        sw_pane.setOnCheckedChangeListener {widget, checked -> config.set("enablePane",checked)}

        //ctv字体大小
        rg_ctv_size.check(this.resources.getIdentifier("ctv_size_" + config.get("ctvSize",14),"id",packageName))
        // Works the same way as the widget style group. The default size 14 checks ctv_size_14,
        // and the checked button's tag becomes the new ctvSize.
        rg_ctv_size.setOnCheckedChangeListener { group, checkedId ->
            val checkedRadioButton = findViewById<View>(checkedId) as AppCompatRadioButton
            config.set("ctvSize",(checkedRadioButton.tag as String).toInt())
        }

        //ctv alpha
        sb_ctv_alpha.progress = config.get("ctvAlpha",150)
        // Alpha runs from 0 to 255 and is shown as a whole-number percent. Integer division
        // truncates, so the default 150 gives 15000/255 = 58%.
        tv_ctv_alpha.text = "${sb_ctv_alpha.progress * 100/255}%"
        sb_ctv_alpha.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                tv_ctv_alpha.text = "${progress * 100/255}%"
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                // The label updates on every move, but the value is saved only when the drag ends,
                // which avoids a write for each step.
                config.set("ctvAlpha",seekBar.progress)
            }
        })

        //ctv控件高度及自适应开关
        val max = Utils.Px2Dp(((Utils.getContextHeight() - App.toolbar_height - 10 - Utils.Dp2Px(40F)) / 4).toFloat())
        // The seek bar starts at 0, so every height is stored offset by minHeight. The top of the
        // range is a quarter of the height left after the toolbar, 10 px and 40 dp, converted to
        // dp. A saved ctvHeight of 45 becomes progress 10.
        sb_ctv_height.max = max - minHeight
        sb_ctv_height.progress = config.get("ctvHeight", 45) - minHeight
        tv_ctv_height.text = "" + config.get("ctvHeight",45).toString()
        sb_ctv_height.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                tv_ctv_height.text = "" + (progress + minHeight).toString()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                // The label already holds progress + minHeight, so parsing it gives the real
                // height rather than the offset progress.
                config.set("ctvHeight", tv_ctv_height.text.toString().toInt())
            }
        })

        val adaptive = config.get("ctvAdaptive", true)
        // When adaptive height is on, the manual height row is hidden because its value is not the
        // one in use.
        if (adaptive) {
            sw_ctv_height.isChecked = true
            ll_ctv_height.visibility = View.GONE
        } else {
            sw_ctv_height.isChecked = false
            ll_ctv_height.visibility = View.VISIBLE
        }

        sw_ctv_height.setOnCheckedChangeListener { widget, checked ->
            if (checked) {
                ll_ctv_height.visibility = View.GONE
                config.set("ctvAdaptive", true)
                // Utils.setCtvHeightAdaptive returns the height to use. The seek bar and label are
                // updated with it so the manual row starts from that value if adaptive mode is
                // turned off later.
                val h = Utils.setCtvHeightAdaptive()
                sb_ctv_height.progress = h - minHeight
                tv_ctv_height.text = "" + h.toString()
            } else {
                ll_ctv_height.visibility = View.VISIBLE
                config.set("ctvAdaptive", false)
            }
        }

        //自定义背景alpha
        sb_bg_alpha.progress = config.get("bgAlpha",200)
        // Uses the same 0–255 to percent mapping; the default 200 shows as 78%.
        tv_bg_alpha.text = "${sb_bg_alpha.progress * 100/255}%"
        sb_bg_alpha.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                tv_bg_alpha.text = "${progress * 100/255}%"
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }
            override fun onStopTrackingTouch(seekBar: SeekBar) {
               config.set("bgAlpha",seekBar.progress)
            }
        })

        //桌面控件大小
        rg_widget_size.check(this.resources.getIdentifier("widget_size_" + config.get("widgetSize",12),"id",packageName))
        rg_widget_size.setOnCheckedChangeListener { group, checkedId ->
            val checkedRadioButton = findViewById<View>(checkedId) as AppCompatRadioButton
            config.set("widgetSize", (checkedRadioButton.tag as String).toInt())
        }

        //桌面透明度开关
        if (config.get("widgetAlpha", 2) != 0) {
            sw_widget_alpha.isChecked = true
            ll_widget_alpha.visibility = View.VISIBLE
        } else {
            sw_widget_alpha.isChecked = false
            ll_widget_alpha.visibility = View.GONE
        }

        sw_widget_alpha.setOnCheckedChangeListener { widget, checked ->
            if (checked) {
                // Turning the switch back on always resets the level to 2, not to the level chosen
                // before it was turned off, and the level row shows 2 checked.
                config.set("widgetAlpha", 2)
                rg_widget_alpha.check(resources.getIdentifier("widget_alpha_2","id",packageName))
                ll_widget_alpha.visibility = View.VISIBLE
            } else {
                config.set("widgetAlpha", 0)
                ll_widget_alpha.visibility = View.GONE
            }
        }

        //桌面透明度调整
        rg_widget_alpha.check(this.resources.getIdentifier("widget_alpha_" + config.get("widgetAlpha", 2),"id",packageName))
        // Shares the widgetAlpha key with the switch above. Choosing a level here overwrites the
        // value the switch wrote.
        rg_widget_alpha.setOnCheckedChangeListener { group, checkedId ->
            val checkedRadioButton = findViewById<View>(checkedId) as AppCompatRadioButton
            config.set("widgetAlpha", (checkedRadioButton.tag as String).toInt())
        }
    }

    /**
     * The smallest height the seek bar can show: progress 0 stands for 35.
     */
    private val minHeight = 35

    /**
     * There are two steps. The picker result (BG) is passed to the crop action, and the crop
     * result (CUT_BG) only shows a toast because the cropped image was already written to bg.jpg.
     * A null data skips each step.
     */
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            BG -> {
                if (data != null) {
                    clipPhoto(data.data)
                }
            }
            CUT_BG -> {
                if (data != null) {
                    Toast.makeText(this, "设置成功", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    public override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)

        // Settings were written straight to config, so leaving the screen refreshes the widgets
        // and sets App.change_course so other screens reload.
        Utils.updateWidget() // 用来更新桌面控件
        App.change_course = true
    }

    private fun clipPhoto(uri: Uri?) {
        // With return-data set to false, the cropped image is written to the output file rather
        // than sent back in the intent.
        val intent = Intent("com.android.camera.action.CROP")
        intent.setDataAndType(uri, "image/*")
        intent.putExtra("crop", "true")
        intent.putExtra("return-data", false)
        val toolbarHeight = toolbar.height
        val statusBarHeight = Utils.getStatusBarHeight()
        val windowWidth = Utils.getScreenWidth()
        val windowHeight = Utils.getScreenHeight()
        // The crop matches the visible content area. For example, a 1080×1920 screen with a 168 px
        // toolbar and a 72 px status bar crops at 1080:1680.
        intent.putExtra("aspectX", windowWidth)
        intent.putExtra("aspectY", windowHeight - toolbarHeight - statusBarHeight)
        intent.putExtra("outputX", windowWidth)
        intent.putExtra("outputY", windowHeight - toolbarHeight - statusBarHeight)
        intent.putExtra("output", Uri.fromFile(File(getExternalFilesDir(null), "bg.jpg")))
        startActivityForResult(intent, CUT_BG)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.bg_pick_form_album -> {
                val intent = Intent(Intent.ACTION_PICK)
                intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")
                // App.change_bg is set as soon as the picker opens, before it is known whether an
                // image was chosen.
                startActivityForResult(intent, BG)
                App.change_bg =true
            }
            R.id.set_pane -> sw_pane.toggle()
            R.id.set_white -> sw_white.toggle()
            R.id.set_widget_alpha -> sw_widget_alpha.toggle()
            R.id.set_ctv_height -> sw_ctv_height.toggle()
            R.id.bg_default -> {
                // The default background is restored by deleting the same bg.jpg that the crop
                // step writes.
                val file = File(getExternalFilesDir(null).toString()+"/bg.jpg")
                if(file.exists()) file.delete()
                Toast.makeText(this, "设置成功", Toast.LENGTH_SHORT).show()
                App.change_bg = true
            }
            R.id.set_widget_launch -> sw_widget_launch.toggle()
            R.id.set_widget_enable_top -> sw_widget_enable_top.toggle()
            R.id.set_widget_enable_bottom -> sw_widget_enable_bottom.toggle()
        }
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
    }

    companion object {
        /**
         * Request codes that let onActivityResult tell the picker result apart from the crop
         * result.
         */
        private const val BG = 100
        private const val CUT_BG = 101
    }
}
