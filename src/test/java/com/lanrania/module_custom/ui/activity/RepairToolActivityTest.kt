/*
 * Tests each tool of RepairToolActivity by opening it from the tools tab of MainActivity with its
 * entry title. Each test fills the EditTexts in layout order, selects Spinner positions, taps
 * controls found by their text, and reads the result card tagged "tool_result". The expected
 * strings fix the tools' arithmetic, rounding, boundary wording and error messages. The record
 * book and checklist tests also check that saved entries and ticks persist and are listed in the
 * right order.
 */
package com.lanrania.module_custom.ui.activity

import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.lanrania.module_custom.R
import com.lanrania.module_custom.StubEnv
import com.lanrania.module_custom.ui.MainActivity
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RepairToolActivityTest : StubEnv() {

    /**
     * Set by open(). Every other helper reads views from it, so open() must run first in each
     * test.
     */
    private lateinit var tool: RepairToolActivity

    /** Opens a tool from the tools tab by its entry title, as a user does. */
    private fun open(title: String) {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.tabTools).performClick()
        waitFor("tools tab") { main.findViewById<ViewGroup>(R.id.toolContainer) != null }
        val entries = main.findViewById<ViewGroup>(R.id.toolContainer)
        (0 until entries.childCount).map { entries.getChildAt(it) as TextView }.first { it.text.toString() == title }.performClick()
        tool = next(main)
        waitFor("tool") { tool.findViewById<TextView>(R.id.tvToolTitle).text.toString() == title }
    }

    /**
     * Collects the tree depth-first with each parent ahead of its children. The index positions
     * used by views() therefore follow layout order.
     */
    private fun walk(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { walk(g.getChildAt(it)) } } ?: emptyList())

    private inline fun <reified T : View> views(): List<T> = walk(tool.findViewById(R.id.layoutToolContent)).filterIsInstance<T>()

    private fun tap(text: String) {
        views<TextView>().first { it.text.toString() == text }.performClick()
        waitFor("after $text") { true }
    }

    private fun spinner(index: Int, position: Int) {
        views<Spinner>()[index].setSelection(position)
        waitFor("selection") { true }
    }

    /** Fills the fields in order (null leaves one as it is), taps button, returns the result card. */
    private fun calc(button: String, vararg values: String?): String {
        fill(*values)
        tap(button)
        // Only the first view tagged "tool_result" is read, and its texts are joined with line
        // breaks to form one string to search.
        return views<ViewGroup>().first { it.tag == "tool_result" }.let { texts(it).joinToString("\n") }
    }

    /**
     * zip stops at the shorter list, so values beyond the fields are dropped and fields beyond the
     * values are left alone. For example, fill("李女士") sets only the first field.
     */
    private fun fill(vararg values: String?) =
        views<EditText>().zip(values).forEach { (edit, value) -> if (value != null) edit.setText(value) }

    private fun clipboard() = (tool.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()

    private fun assertHas(text: String, vararg parts: String) = parts.forEach { assertTrue("$it in\n$text", it in text) }

    @Test
    fun costEstimate() {
        open("维修费用估算器")
        // The figures fit a reading where the first field is a cost, the next four are charges and
        // the last is a discount. That gives 180+120+50+30−20 = 360, 360−120 = 240, and 240/360 =
        // 66.67%.
        assertHas(calc("生成报价", "120", "180", "120", "50", "30", "20"), "家电上门维修报价合计：¥360", "预估毛利：¥240", "毛利率：66.67%")
        // A discount larger than the charges leaves nothing to quote.
        assertHas(calc("生成报价", "", "10", "", "", "", "50"), "请至少填写一个收费项")
    }

    @Test
    fun quoteTemplate() {
        open("工时/报价模板")
        // Position 4 is the job whose result reads 刹车片更换. The two prices 180 and 120 add up to
        // ¥300.
        spinner(0, 4)
        assertHas(calc("生成报价说明", "丰田卡罗拉", "180", "120"), "丰田卡罗拉 · 刹车片更换", "预估费用：¥300", "预计耗时：以现场处理为准", "质保：按实际维修项目提供质保")
    }

    @Test
    fun unitTypeSwitchesInputUnitsAndConverts() {
        open("单位换算工具")
        spinner(0, 1)
        // Changing the unit type refills the second spinner with that type's units.
        assertEquals(listOf("℃", "℉"), views<Spinner>()[1].adapter.let { a -> (0 until a.count).map { a.getItem(it) } })
        spinner(1, 1)
        // 86 ℉ gives (86−32)×5/9 = 30 ℃, and the list shows the value in every unit of the type.
        assertHas(calc("开始换算", "86"), "86 ℉\n= 30 ℃\n= 86 ℉")
    }

    @Test
    fun unitConversionsForPressureAndPower() {
        open("单位换算工具")
        spinner(1, 2)
        // 145.038 psi is about 1 MPa, which is 10 bar. Converting back, the psi value is rounded
        // to two decimals, giving 145.04.
        assertHas(calc("开始换算", "145.038"), "= 1 MPa\n= 10 bar\n= 145.04 psi")
        spinner(0, 2)
        spinner(1, 2)
        // The result shows 2 匹 as 1471 W, that is 735.5 W per 匹, and the kW line is rounded to
        // 1.47.
        assertHas(calc("开始换算", "2"), "2 匹\n= 1471 W\n= 1.47 kW\n≈ 2 匹")
        assertHas(calc("开始换算", ""), "请输入需要换算的数值")
    }

    @Test
    fun acPressureAnalysis() {
        open("空调压力参考")
        spinner(0, 3)
        assertHas(calc("分析压力", "0.2", "1.5", "30"), "汽车空调 R134a", "低压：0.20 MPa，处于参考范围", "高压：1.50 MPa，处于参考范围", "环境温度：30 ℃")
    }

    @Test
    fun acPressureBoundsAndHomeSystems() {
        open("空调压力参考")
        spinner(0, 4)
        assertHas(calc("分析压力", "0.1", "1.9", ""), "低压：0.10 MPa，低于参考范围", "高压：1.90 MPa，位于边界值", "环境温度：未填写")
        // The null keeps the temperature field as the previous call left it, which was blank.
        assertHas(calc("分析压力", "0.15", "2", null), "低压：0.15 MPa，位于边界值", "高压：2 MPa，高于参考范围")
        assertHas(calc("分析压力", "", "", null), "请至少填写低压或高压实测值")
        // Home systems have no high-side bounds: a high reading alone is not judged.
        spinner(0, 0)
        assertHas(calc("分析压力", "", "3", null), "低压：未填写", "高压：该系统主要参考低压侧", "高压参考：不作为主要参考")
    }

    @Test
    fun electricFromVoltageAndCurrent() {
        open("电路基础计算器")
        assertHas(calc("计算", "220", "2"), "电压：220 V\n电流：2 A\n电阻：110 Ω\n功率：440 W")
    }

    @Test
    fun electricOtherPairsAndUnusableInputs() {
        open("电路基础计算器")
        // Fields are voltage, current, resistance, power; any two give the rest, e.g. 12 V and 6 Ω
        // give I = 12/6 = 2 A and P = 12×2 = 24 W, one value alone asks for a second, and a zero
        // current cannot be divided by.
        val cases = listOf(
            listOf("12", "", "6", "") to "电压：12 V\n电流：2 A\n电阻：6 Ω\n功率：24 W",
            listOf("220", "", "", "1100") to "电压：220 V\n电流：5 A\n电阻：44 Ω\n功率：1100 W",
            listOf("", "2", "5", "") to "电压：10 V\n电流：2 A\n电阻：5 Ω\n功率：20 W",
            listOf("", "2", "", "100") to "电压：50 V\n电流：2 A\n电阻：25 Ω\n功率：100 W",
            listOf("", "", "4", "100") to "电压：20 V\n电流：5 A\n电阻：4 Ω\n功率：100 W",
            listOf("220", "", "", "") to "请至少输入两个可计算参数",
            listOf("220", "0", "", "") to "当前参数无法计算",
        )
        cases.forEach { (input, expected) -> assertHas(calc("计算", *input.toTypedArray()), expected) }
    }

    @Test
    fun recordSaveListCopyDeleteClear() {
        open("VIN/型号记录本")
        tap("保存记录")
        assertEquals("请输入客户、车辆或设备", ShadowToast.getTextOfLatestToast())
        fill("张先生", "LV123", "P0420", "280", "")
        tap("保存记录")
        spinner(0, 1)
        // The second record shows 未填型号. This shows that saving cleared the form, so only the
        // customer field is set here.
        fill("李女士")
        tap("保存记录")
        assertEquals("已保存", ShadowToast.getTextOfLatestToast())
        val list = texts(tool.findViewById(R.id.layoutToolContent)).joinToString("\n")
        // The newest record is listed first: 李女士 must come before 张先生.
        assertTrue(list, list.indexOf("李女士 · 未填型号") in 0 until list.indexOf("张先生 · LV123"))
        assertHas(list, "家电维修\n张先生 · LV123\nP0420 · 280元\n暂无备注", "汽车维修\n李女士")
        // tap() uses the first matching button in tree order. 复制 and 删除 therefore act on the
        // newest record, 李女士.
        tap("复制")
        assertTrue(clipboard().contains("李女士"))
        tap("删除")
        val left = texts(tool.findViewById(R.id.layoutToolContent)).joinToString("\n")
        assertTrue(left, "张先生" in left && "李女士" !in left)
        tap("清空记录")
        assertHas(texts(tool.findViewById(R.id.layoutToolContent)).joinToString("\n"), "暂无记录")
    }

    @Test
    fun checklistTicksProgressSummaryAndClear() {
        open("维修检查清单")
        val screen = { texts(tool.findViewById(R.id.layoutToolContent)).joinToString("\n") }
        // The home scene has 12 items, 7 of them key items. One tick gives 1/12 ≈ 8.3%, which is
        // shown as 8%.
        assertHas(screen(), "完成度 0%", "已完成 0/12 项 · 还有 7 个关键项未完成")
        views<CheckBox>()[0].performClick()
        assertHas(screen(), "完成度 8%", "已完成 1/12 项 · 还有 6 个关键项未完成")
        // The scene spinner rebuilds the list for the car scene, with its own ticks.
        spinner(0, 1)
        assertHas(screen(), "已完成 0/12 项", "记录车牌、VIN、车型年款、里程和客户描述。")
        views<CheckBox>()[1].performClick()
        tap("复制交付摘要")
        assertHas(clipboard(), "汽车维修检查摘要", "完成进度：1/12", "关键提醒：仍有 7 个关键项未完成", "已完成：拍照留存外观、仪表故障灯、里程和待维修部位。")
        // Clearing affects only the car scene shown at the moment. The home scene's tick stays, as
        // the reopened screen proves.
        tap("清空当前勾选")
        assertHas(screen(), "已完成 0/12 项")
        // Ticks are kept: the home scene's tick survives the clear and a fresh screen.
        open("维修检查清单")
        assertHas(screen(), "已完成 1/12 项")
        assertTrue(views<CheckBox>()[0].isChecked)
    }

    @Test
    fun warrantyEndDate() {
        open("质保到期计算器")
        // From 2024-01-01 plus 90 days: 30 more days reach Jan 31, 29 reach Feb 29 in the leap
        // year, and 31 reach Mar 31. The date has passed, so 0 days remain.
        assertHas(calc("计算质保", "2024-01-01", "90", "空调主板更换"), "质保截止：2024-03-31", "剩余天数：0 天", "空调主板更换 已完成维修，自 2024-01-01 起提供 90 天质保")
    }

    @Test
    fun warrantyInvalidDateBlankDateAndDays() {
        open("质保到期计算器")
        // Feb 30 is rejected as a date, and 0 days is rejected as a term. Both give the same
        // message, while blank days get their own message.
        assertHas(calc("计算质保", "2024-02-30", "90", ""), "请输入正确维修日期和质保天数。")
        assertHas(calc("计算质保", "2024-02-28", "0"), "请输入正确维修日期和质保天数。")
        assertHas(calc("计算质保", "2024-02-28", ""), "请输入质保天数")
        // A blank date counts from today; 1.5 days rounds to 2.
        val end = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, 2) }
        // The expected date is computed with the same calendar and pattern at run time, so the
        // check does not depend on the day the test runs.
        assertHas(calc("计算质保", "", "1.5"), "质保截止：" + SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(end.time), "本次维修项目 已完成维修", "提供 2 天质保")
    }
}
