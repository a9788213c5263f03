/*
 * Sends one usage statistic to the server as a form-encoded POST, fire-and-forget on an IO
 * coroutine. The caller passes a statistic area and a FragmentActivity, and nothing is sent unless
 * that activity is a MainBottomMenuActivity that is not finishing when the coroutine runs. The
 * body is the statistic data from WarehouseService plus an area parameter, posted to the server
 * URL it loads joined with the statistic path. Results are only logged: a non-200 status goes to
 * Logcat, an unknown host is ignored, and any other exception is recorded in Crashlytics.
 */
package ag.simplicity.lisa.util

import ag.simplicity.lisa.MainBottomMenuActivity
import ag.simplicity.lisa.service.WarehouseService

import android.util.Log

import androidx.fragment.app.FragmentActivity

import com.google.firebase.crashlytics.FirebaseCrashlytics

import java.io.BufferedOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class StatisticTask {

    companion object {

        private val TAG: String = StatisticTask::class.java.name

        fun sendStatisticInfo(statisticType: StatisticType, activityContext: FragmentActivity) {
            if (activityContext is MainBottomMenuActivity) {
                // A new scope not bound to the activity lifecycle, so the request runs on after
                // the caller returns; the finishing check below is the only guard.
                CoroutineScope(Dispatchers.IO).launch {
                    if (!activityContext.isFinishing) {
                        var connection: HttpURLConnection? = null
                        // With NEWS, the body ends in "&area=news".
                        val data = WarehouseService.sharedInstance.getStatisticData(activityContext) + "&" + "area=" + statisticType.area
                        val dataBytes: ByteArray = data.toByteArray()
                        // Content-Length must be the byte count of the UTF-8 encoded body, not the
                        // string length.
                        val postDataLength: String = dataBytes.size.toString()

                        try {
                            val url = URL(WarehouseService.sharedInstance.loadB2BSServerURL(activityContext) +WarehouseService.urlStatisticServiceConstant)
                            connection = url.openConnection() as HttpURLConnection
                            connection.requestMethod = "POST"
                            connection.setRequestProperty("Content-Length", postDataLength)
                            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
                            connection.setRequestProperty("Accept", "application/json")
                            connection.setRequestProperty("X-Api-Key", WarehouseService.xApiKeyConstant)
                            connection.doOutput = true
                            val wr = BufferedOutputStream(connection.outputStream)
                            wr.write(dataBytes)
                            wr.flush()
                            wr.close()

                            // Reading the response code waits for the server's reply; only 200
                            // counts as success.
                            val responseCode = connection.responseCode

                            if (responseCode != HttpURLConnection.HTTP_OK) {
                                Log.e(TAG, "Error sending statistic request!")
                            }
                        } catch (e: UnknownHostException ) {
                            // no network: the statistic is silently dropped
                        } catch (e: Exception) {
                            val crashlytics = FirebaseCrashlytics.getInstance()
                            crashlytics.log("E/" + TAG + "Statistic request failed.")
                            crashlytics.recordException(e)
                        } finally {
                            connection?.disconnect()
                        }
                    }
                }
            }
        }
    }
}
