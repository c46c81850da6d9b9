/*
 * Lets the user edit, test and pick the domains held by DomainManager. The screen copies
 * DomainManager's list into a local list that backs the ListView adapter, and adding or deleting
 * entries changes only that copy until Save. Tapping an entry makes it the working domain at once
 * and persists it. Save writes the copy back to DomainManager, persists it and closes the screen.
 */
package shop.flowerclub99.app

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.launch

class ConfigActivity : AppCompatActivity() {

    /**
     * Shared by the adapter and every click handler; each change must be followed by
     * notifyDataSetChanged so the ListView redraws.
     */
    private val domains = mutableListOf<String>()
    private lateinit var adapter: ArrayAdapter<String>
    private lateinit var listView: ListView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_config)

        listView = findViewById(R.id.listDomains)
        val btnAdd = findViewById<Button>(R.id.btnAdd)
        val btnTest = findViewById<Button>(R.id.btnTest)
        val btnSave = findViewById<Button>(R.id.btnSave)

        // getDomainList returns a copy, so edits here reach DomainManager only when Save calls
        // setDomainList.
        domains.addAll(DomainManager.getDomainList())
        adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, domains)
        listView.adapter = adapter

        // 点击域名：切换当前网址
        listView.setOnItemClickListener { _, _, position, _ ->
            DomainManager.saveWorkingDomain(this, domains[position])
            Toast.makeText(this, "已切换到: ${domains[position]}", Toast.LENGTH_SHORT).show()
        }

        // 长按：删除
        listView.setOnItemLongClickListener { _, _, position, _ ->
            AlertDialog.Builder(this)
                .setTitle("删除域名")
                .setMessage("确认删除 ${domains[position]}？")
                .setPositiveButton("删除") { _, _ ->
                    domains.removeAt(position)
                    adapter.notifyDataSetChanged()
                }
                .setNegativeButton("取消", null)
                .show()
            // Returning true consumes the long press, so the normal item click does not also fire.
            true
        }

        btnAdd.setOnClickListener {
            val input = EditText(this).apply { hint = "https://example.com" }
            AlertDialog.Builder(this)
                .setTitle("添加备用域名")
                .setView(input)
                .setPositiveButton("添加") { _, _ ->
                    val url = input.text.toString().trim()
                    // Only the prefix is checked, so any text starting with http is accepted, and
                    // a duplicate entry is added again.
                    if (url.startsWith("http")) {
                        domains.add(url)
                        adapter.notifyDataSetChanged()
                    } else {
                        Toast.makeText(this, "需以 https:// 开头", Toast.LENGTH_SHORT).show()
                    }
                }
                .setNegativeButton("取消", null)
                .show()
        }

        btnTest.setOnClickListener {
            lifecycleScope.launch {
                // Disabling the button keeps a second tap from starting an overlapping run.
                btnTest.isEnabled = false
                btnTest.text = "测试中..."
                val results = StringBuilder()
                // Iterating a snapshot keeps the loop stable while it is suspended between tests;
                // domains are probed one at a time, each within testDomain's timeouts.
                for (domain in domains.toList()) {
                    val ok = DomainManager.testDomain(domain)
                    results.append("${if (domain == DomainManager.currentDomain) "【当前】" else ""} $domain → ${if (ok) "✅ 可用" else "❌ 不可用"}")
                        .append('\n')
                }
                btnTest.isEnabled = true
                btnTest.text = "测试连通性"
                AlertDialog.Builder(this@ConfigActivity)
                    .setTitle("检测结果")
                    .setMessage(results.toString())
                    .setPositiveButton("确定", null)
                    .show()
            }
        }

        btnSave.setOnClickListener {
            // setDomainList must come first, because saveDomainList serializes DomainManager's own
            // list, not this copy.
            DomainManager.setDomainList(domains)
            DomainManager.saveDomainList(this)
            Toast.makeText(this, "保存成功", Toast.LENGTH_SHORT).show()
            finish()
        }
    }
}
