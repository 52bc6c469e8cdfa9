package barcode

import android.graphics.Point
import android.graphics.Rect

import holder.FieldHolder

/** A scanned barcode: what it holds, and where it stands in the image. */
class Barcode(
    val source: BarcodeSource,
    val cornerPoints: List<Point>?,
    val boundingBox: Rect?,
)

/** What a barcode holds; each part is null when the barcode has none. */
class BarcodeSource(
    private val format: Int,
    private val valueType: Int,
    private val rawValue: String? = null,
    private val displayValue: String? = null,
    private val rawBytes: ByteArray? = null,
    private val calendarEvent: FieldHolder? = null,
    private val contactInfo: ContactInfo? = null,
    private val driverLicense: DriverLicense? = null,
    private val email: Email? = null,
    private val geoPoint: GeoPoint? = null,
    private val phone: Phone? = null,
    private val sms: Pair<String?, String?>? = null,
    private val url: Pair<String?, String?>? = null,
    private val wifi: WiFi? = null,
) {
    fun getFormat(): Int = format

    fun getValueType(): Int = valueType

    fun getRawValue(): String? = rawValue

    fun getDisplayValue(): String? = displayValue

    fun getRawBytes(): ByteArray? = rawBytes

    /** Slots: summary, description, location, organizer, status, start, end. */
    fun getCalendarEvent(): FieldHolder? = calendarEvent

    fun getContactInfo(): ContactInfo? = contactInfo

    fun getDriverLicense(): DriverLicense? = driverLicense

    fun getEmail(): Email? = email

    fun getGeoPoint(): GeoPoint? = geoPoint

    fun getPhone(): Phone? = phone

    /** The message, then the phone number. */
    fun getSms(): Pair<String?, String?>? = sms

    /** The title, then the url. */
    fun getUrl(): Pair<String?, String?>? = url

    fun getWifi(): WiFi? = wifi
}

class Email(val address: String?, val body: String?, val subject: String?, val type: Int)

class Phone(val number: String?, val type: Int)

class Address(val addressLines: List<String>, val type: Int)

/** A contact; name slots: formatted name, pronunciation, prefix, first, middle, last, suffix. */
class ContactInfo(
    val addresses: ArrayList<Address>,
    val emails: ArrayList<Email>,
    val name: FieldHolder?,
    val organization: String?,
    val phones: ArrayList<Phone>,
    val title: String?,
    val urls: List<String>,
)

class DriverLicense(
    val addressCity: String?,
    val addressState: String?,
    val addressStreet: String?,
    val addressZip: String?,
    val birthDate: String?,
    val documentType: String?,
    val expiryDate: String?,
    val firstName: String?,
    val gender: String?,
    val issueDate: String?,
    val issuingCountry: String?,
    val lastName: String?,
    val licenseNumber: String?,
    val middleName: String?,
)

class GeoPoint(val latitude: Double, val longitude: Double)

class WiFi(val encryptionType: Int, val password: String?, val ssid: String?)
