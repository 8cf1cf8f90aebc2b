// Stand-in for the SVIP gateway server (not reachable from these machines): an HTTP server on
// 127.0.0.1 that takes the JSON POSTed to /svip/gateway.do, reads its action and answers in the
// shapes of com.galdemex.android.jobj. Apps come from apps.json beside this file; users live in
// memory; purchases are the ones that the Play Billing stand-in recorded. Standalone: main(port).
package svip.gateway

import com.android.billingclient.api.BillingClient
import com.auth0.jwt.JWT
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

class GatewayServer(port: Int = 0) {
    private class Account(var uid: Long, val subject: String, val nick: String) {
        val token = UUID.randomUUID().toString()
        var expire = 0L
        var renewal = false
        var subsed = false
    }

    private val gson = Gson()
    private val data = gson.fromJson(javaClass.getResourceAsStream("apps.json")!!.reader(), JsonObject::class.java)
    private val nextUid = AtomicLong(1)
    private val accounts = ConcurrentHashMap<Long, Account>()
    private val deviceUsers = ConcurrentHashMap<String, Account>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val url: String get() = "http://127.0.0.1:${server.address.port}/svip/gateway.do"

    init {
        server.createContext("/svip/gateway.do") { exchange -> answer(exchange) }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun answer(exchange: HttpExchange) {
        val req = gson.fromJson(exchange.requestBody.reader().readText(), JsonObject::class.java)
        val resp = handle(req.get("action")?.asString ?: "", req.get("deviceId")?.asString ?: "", req)
        val body = resp.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    private fun handle(action: String, deviceId: String, req: JsonObject): JsonObject {
        val resp = JsonObject()
        resp.addProperty("code", 0)
        resp.addProperty("msg", "")
        when (action) {
            "login" -> {
                val app = data.getAsJsonObject("apps").getAsJsonObject(req.get("packageName").asString)
                    ?: JsonObject().apply { addProperty("status", 0); add("products", com.google.gson.JsonArray()) }
                resp.add("app", app)
                resp.add("apps", data.get("list"))
                resp.add("user", json(deviceUsers.getOrPut(deviceId) { Account(0, "", "") }))
                resp.add("subsLink", data.get("subsLink"))
            }
            "create_with_device" -> {
                val user = deviceUsers[deviceId]?.takeIf { it.uid > 0 } ?: newAccount("", "Player").also { deviceUsers[deviceId] = it }
                resp.add("user", json(user))
            }
            "signin" -> {
                val subject = try {
                    JWT.decode(req.get("token").asString).subject
                } catch (e: Exception) {
                    null
                }
                if (subject == null) {
                    resp.addProperty("code", 1)
                    resp.addProperty("msg", "token can not be decoded")
                } else {
                    val user = accounts.values.firstOrNull { it.subject == subject } ?: newAccount(subject, "Player")
                    deviceUsers[deviceId] = user
                    resp.add("user", json(user))
                    resp.add("subsLink", data.get("subsLink"))
                }
            }
            "check_purchase" -> {
                deviceUsers[deviceId]?.takeIf { it.uid > 0 }?.let { resp.add("user", json(applyPurchases(it))) }
                resp.add("subsLink", data.get("subsLink"))
            }
            "bind_order" -> {
                val orderIds = req.getAsJsonArray("orderIds").map { it.asString }
                val token = BillingClient.purchases.firstOrNull { it.orderId in orderIds }?.obfuscatedAccountId
                val user = accounts.values.firstOrNull { it.token == token }
                if (user == null) {
                    resp.addProperty("code", 1)
                    resp.addProperty("msg", "no account for these orders")
                } else {
                    deviceUsers[deviceId] = user
                    resp.add("uesr", json(applyPurchases(user)))
                }
            }
            "logout" -> deviceUsers.remove(deviceId)
            "cancel_account" -> deviceUsers.remove(deviceId)?.let { accounts.remove(it.uid) }
            else -> {
                resp.addProperty("code", 9999)
                resp.addProperty("msg", "unhandled action $action")
            }
        }
        return resp
    }

    private fun newAccount(subject: String, nick: String): Account {
        val account = Account(nextUid.getAndIncrement(), subject, nick)
        accounts[account.uid] = account
        return account
    }

    /** The subscription follows the store's purchases made for the account's token: a month from the latest. */
    private fun applyPurchases(account: Account): Account {
        val latest = BillingClient.purchases.filter { it.obfuscatedAccountId == account.token }.maxOfOrNull { it.purchaseTime }
        if (latest != null) {
            account.expire = latest / 1000 + 31L * 24 * 3600
            account.subsed = true
            account.renewal = true
        }
        return account
    }

    private fun json(account: Account) = JsonObject().apply {
        addProperty("uid", account.uid)
        addProperty("token", account.token)
        addProperty("expire", account.expire)
        addProperty("renewal", account.renewal)
        addProperty("subsed", account.subsed)
        addProperty("nick", account.nick)
        addProperty("subject", account.subject)
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val server = GatewayServer(args.firstOrNull()?.toInt() ?: 8080).start()
            println("SVIP gateway stand-in at ${server.url}")
        }
    }
}
