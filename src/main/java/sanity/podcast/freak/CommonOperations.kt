/*
 * Shared helper object whose @JvmStatic methods let Java callers use it like static utilities for
 * permissions, preference-backed counters, crash logging, cast setup, theme colours, country and
 * version lookup, store links, activity launching and description dialogs. Several helpers share
 * preference state: updateAccentColor writes "prefAccentColor" into the default preferences and
 * getColorAccent reads it back, while isFirstRunThisVersion keeps its markers in the separate
 * "prefs" file. Store opening goes from openStore through isHuaweiGalleryInstalled and
 * openHuaweiAppMarket into the startActivity overloads. Both description dialogs run their text
 * through trimDescription.
 */
package sanity.podcast.freak

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Uri
import android.os.TransactionTooLargeException
import android.preference.PreferenceManager
import android.telephony.TelephonyManager
import android.text.Html
import android.util.TypedValue
import android.view.Window
import android.widget.TextView

import androidx.annotation.ColorInt
import androidx.core.app.ActivityCompat
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.ContextCompat
import androidx.core.content.edit

import com.google.android.gms.cast.framework.CastContext
import com.google.firebase.crashlytics.FirebaseCrashlytics

import java.net.URI
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.Executors

import kotlin.jvm.JvmStatic

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import sanity.itunespodcastcollector.podcast.data.Episode
import sanity.itunespodcastcollector.podcast.data.Podcast

import timber.log.Timber

object CommonOperations {
  @JvmStatic
  fun askWritePermission(activity: Activity): Boolean {
    return if (ContextCompat.checkSelfPermission(
        activity, Manifest.permission.WRITE_EXTERNAL_STORAGE
      ) != PackageManager.PERMISSION_GRANTED
    ) {
      ActivityCompat.requestPermissions(
        activity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
        117
      )
      false
    } else {
      true
    }
  }

  @JvmStatic
  fun convertDateTypeToString(
    context: Context,
    dateType: Long
  ): String {
    // Compares against each DateType value in turn; any value not listed falls through to
    // datetype5.
    return if (
      dateType == Episode.DateType.TODAY.value
    ) {
      context.resources.getString(R.string.datetype0)
    } else if (dateType == Episode.DateType.YESTERDAY.value) {
      context.resources.getString(R.string.datetype1)
    } else if (dateType == Episode.DateType.THIS_WEEK.value) {
      context.resources.getString(R.string.datetype2)
    } else if (dateType == Episode.DateType.SEVEN_DAYS.value) {
      context.resources.getString(R.string.datetype7)
    } else if (dateType == Episode.DateType.THIS_MONTH.value) {
      context.resources.getString(R.string.datetype3)
    } else if (dateType == Episode.DateType.THIS_YEAR.value) {
      context.resources.getString(R.string.datetype4)

    } else if (dateType == Episode.DateType.LAST_THIRTY.value) {
      context.resources.getString(R.string.datetype6)
    } else {
      context.resources.getString(R.string.datetype5)
    }
  }

  @JvmStatic
  fun count(context: Context, key: String, default: Int): Int {
    val sp = PreferenceManager.getDefaultSharedPreferences(context)
    var count = sp.getInt(key, default)
    val editor = sp.edit()
    editor.putInt(key, ++count).apply()
    return --count
  }

  @JvmStatic
  fun crashLog(log: String) {
    // Any exception from getting the Crashlytics instance or logging is printed instead of thrown,
    // so callers can log without guarding.
    try {
      FirebaseCrashlytics.getInstance().log(log)
    } catch (e: Exception) {
      e.printStackTrace()
    }
  }

  @JvmStatic
  fun crashLog(exception: Exception) {
    try {
      FirebaseCrashlytics.getInstance().recordException(exception)
    } catch (e: Exception) {
      e.printStackTrace()
    }
  }

  @JvmStatic
  fun dpToPx(context: Context): Int {
    val r = context.resources
    return TypedValue.applyDimension(
      TypedValue.COMPLEX_UNIT_DIP, 14f, r.displayMetrics
    ).toInt()
  }

  @JvmStatic
  fun getCastContext(context: Context): CastContext? {
    return CastContext.getSharedInstance(context)
  }

  @JvmStatic
  fun getCastContextAsync(context: Context, callback: ((CastContext?) -> Unit)) {
    // A new single-thread executor is created per call and shut down in the completion listener,
    // which runs after success or failure. The callback receives null when loading fails.
    val executorService = Executors.newSingleThreadExecutor()
    CastContext.getSharedInstance(
        context, executorService
    ).addOnSuccessListener { castContext: CastContext? ->
      callback(castContext)
    }.addOnFailureListener { callback(null) }
        .addOnCompleteListener { executorService.shutdown() }
  }

  @JvmStatic
  fun getColor(context: Context, colorAtr: Int): Int {
    // Resolves the theme attribute, falls back to transparent if it is not set, and recycles the
    // TypedArray before returning.
    val t = context.obtainStyledAttributes(intArrayOf(colorAtr))
    val color = t.getColor(0, Color.TRANSPARENT)
    t.recycle()
    return color
  }

  @JvmStatic
  fun getColorAccent(context: Context): Int {
    val sp = PreferenceManager.getDefaultSharedPreferences(context)
    val prefAccentColor = "prefAccentColor"
    // Returns the colour cached by updateAccentColor under the same key, or the amber resource
    // colour until one has been stored.
    return sp
        .getInt(
            prefAccentColor, context.resources
            .getColor(R.color.amber_500)
        )
  }

  @JvmStatic
  fun getUserCountry(context: Context): String {
    // Lookup order is the SIM country first, then the network country for non-CDMA phones only,
    // then the default locale; any exception skips to the locale. A two-letter code such as "us"
    // comes back as "US".
    try {
      val tm = context
          .getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
      val simCountry = tm.simCountryIso
      if (simCountry != null && simCountry.length == 2) { // SIM country code is available
        return simCountry.lowercase(Locale.US).uppercase(Locale.ROOT)
      } else if (tm.phoneType != TelephonyManager.PHONE_TYPE_CDMA) { // device is not CDMA
        val networkCountry = tm.networkCountryIso
        if (networkCountry != null && networkCountry.length == 2) { // network country code is available
          return networkCountry.lowercase(Locale.US).uppercase(Locale.ROOT)
        }
      }
    } catch (e: Exception) {
    }
    return Locale.getDefault().country.uppercase(Locale.US)
  }

  @JvmStatic
  fun getVersionName(context: Context): String {
    // Returns "" when the package cannot be found or when it has no versionName.
    val version: String? = try {
      val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
      pInfo.versionName
    } catch (e: PackageManager.NameNotFoundException) {
      e.printStackTrace()
      return ""
    }
    return version ?: ""
  }

  @JvmStatic
  fun idToGenre(
    context: Context,
    id: String
  ): String {
    val genres = context.resources
        .getStringArray(R.array.categories_array)
    val genreIds = context.resources.getStringArray(R.array.categories_id_array)
    // Pairs the two arrays by index, so the name array must be at least as long as the id array. A
    // repeated id keeps the last name, and an unknown id yields "".
    val genreIdToGenre: MutableMap<String, String> = LinkedHashMap()
    for (i in genreIds.indices) {
      genreIdToGenre[genreIds[i]] = genres[i]
    }
    return if (genreIdToGenre.containsKey(id)) {
      genreIdToGenre[id]!!
    } else ""
  }

  @JvmStatic
  fun isFirstRunThisVersion(context: Context, checkTag: String): Boolean {
    val PREFS_VERSION_KEY = "versionName"
    val currentVersionNameTag = PREFS_VERSION_KEY + checkTag
    val appInfo = context.packageManager
    try {
      val version = appInfo.getPackageInfo(context.packageName, 0).versionCode
      val prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE)
      val savedVersion = prefs.getInt(currentVersionNameTag, 0)
      if (version != savedVersion) {
        val editor = prefs.edit()
        editor.putInt(currentVersionNameTag, version)
        editor.apply()
        return true
      }
    } catch (e: PackageManager.NameNotFoundException) {
      e.printStackTrace()
    }
    return false
  }

  @JvmStatic
  @SuppressLint("QueryPermissionsNeeded")
  fun isHuaweiGalleryInstalled(context: Context): Boolean {
    val packageName = "com.huawei.appmarket"
    val pm = context.packageManager
    // Scans every installed application's package name; the loop stops at the first match.
    val packagesList: List<ApplicationInfo> = pm.getInstalledApplications(0)
    for (info in packagesList) {
      if (info.packageName == packageName)
        return true
    }
    return false
  }

  @JvmStatic
  fun isOnline(context: Context): Boolean {
    val connectivityManager = context
        .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // activeNetworkInfo is null when there is no default network, which is treated as offline.
    val netInfo = connectivityManager.activeNetworkInfo
    return netInfo != null && netInfo.isConnected
  }

  @JvmStatic
  fun onlyContainsNumbers(text: String): Boolean {
    // True exactly when the text parses as a Long: "-12" passes, while "" and values beyond the
    // Long range fail.
    try {
      text.toLong()
    } catch (ex: NumberFormatException) {
      return false
    }
    return true
  }

  @JvmStatic
  fun openStore(context: Context) {
    // Falls back from the market URI to the store web page when no activity handles market links.
    if (isHuaweiGalleryInstalled(context)) {
      openHuaweiAppMarket(context)
    } else {
      try {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.packageName)))
      } catch (anfe: ActivityNotFoundException) {
        context.startActivity(Intent(Intent.ACTION_VIEW,
            Uri.parse("https://play.google.com/store/apps/details?id=" +
                context.packageName)))
      }
    }
  }

  private fun openHuaweiAppMarket(context: Context) {
    val i = Intent("android.intent.action.VIEW", Uri.parse("appmarket://details?id=" + context.packageName))
    // Only a resolving activity inside the app market package is launched, as an explicit
    // component. If none resolves, the method does nothing.
    val list = context.packageManager.queryIntentActivities(i, 0)
    for (info in list) {
      if (info.activityInfo.applicationInfo.packageName == "com.huawei.appmarket") {
        val packageName = info.activityInfo.applicationInfo.packageName
        val className = info.activityInfo.name
        val cn = ComponentName(packageName, className)
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        i.component = cn
        startActivity(context, i)
        break
      }
    }
  }

  @JvmStatic
  fun removeUrlParameters(url: String): String {
    try {
      val uri = URI(url)
      return URI(uri.scheme, uri.authority, uri.path, null, uri.fragment).toString()
    } catch (e: Exception) {
      e.printStackTrace()
    }
    return url
  }

  @JvmStatic
  fun showDescriptionDialog(
    context: Context,
    podcast: Podcast
  ) {
    val dialog = Dialog(context)
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
    dialog.setContentView(R.layout.description_dialog)
    val title = dialog.findViewById<TextView>(R.id.title)!!
    title.text = podcast.collectionName
    val author = dialog.findViewById<TextView>(R.id.author)!!
    author.text = podcast.artistName
    val description = dialog.findViewById<TextView>(R.id.description)!!
    // The description is reduced to plain text. When nothing is left, the release date is shown in
    // its place.
    val s = trimDescription(podcast.description!!)
    if (s.isNotEmpty()) {
      description.text = s
    } else {
      description.text = podcast.releaseDate
    }
    dialog.show()
  }

  @JvmStatic
  fun startActivity(context: Context, intent: Intent) {
    // The smart cast makes this call resolve to the Activity overload, which adds the transition
    // animation. Other contexts start the intent directly.
    if (context is Activity) {
      startActivity(context, intent)
    } else {
      context.startActivity(intent)
    }
  }

  @JvmStatic
  fun startActivity(
    context: Activity,
    intent: Intent
  ) {
    try {
      // If passing the transition bundle throws TransactionTooLargeException, the intent is
      // started again without options.
      val options = ActivityOptionsCompat.makeSceneTransitionAnimation(context)
      context.startActivity(intent, options.toBundle())
    } catch (e: TransactionTooLargeException) {
      context.startActivity(intent)
    }
  }

  @JvmStatic
  fun trimDescription(desc: String): String {
    // fromHtml turns markup and entities into styled text, and toString drops the styling so only
    // plain text remains.
    return Html.fromHtml(desc).toString()
  }

  @JvmStatic
  fun updateAccentColor(context: Context, scope: CoroutineScope = GlobalScope) {
    // Resolves the theme's colorAccent on the IO dispatcher and caches it for getColorAccent.
    // Failures are logged and leave the previous value in place.
    scope.launch(Dispatchers.IO) {
      try {
        @ColorInt val accentColor =
          getColor(
            context, android.R.attr.colorAccent
          )
        PreferenceManager.getDefaultSharedPreferences(context)
          .edit {
            putInt("prefAccentColor", accentColor)
          }
      } catch (e: Exception) {
        Timber.tag("AccentColor").w(e, "Failed to update accent color")
      }
    }
  }

  @JvmStatic
  fun showDescriptionDialog(context: Context, episode: Episode) {
    val dialog = Dialog(context)
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
    dialog.setContentView(R.layout.description_dialog)
    val title = dialog.findViewById<TextView>(R.id.title)!!
    title.text = episode.podcast.collectionName
    val author = dialog.findViewById<TextView>(R.id.author)!!
    author.text = episode.title
    val description = dialog.findViewById<TextView>(R.id.description)!!
    val s = trimDescription(episode.summary!!)
    // The pattern is day.month.year - hours:minutes:seconds in the device locale. When the summary
    // is non-empty, the date is appended after a blank line; otherwise the date alone is shown.
    val dateFormat: DateFormat = SimpleDateFormat("dd.MM.yyyy - HH:mm:ss", Locale.getDefault())
    if (s.isNotEmpty()) {
      description.text = "$s\n\n${dateFormat.format(episode.getOrGeneratePublishedDate())}"
    } else {
      description.text =
        dateFormat.format(episode.getOrGeneratePublishedDate())
    }
    dialog.show()
  }
}
