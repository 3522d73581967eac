/*
 * Checks a field's value against the regex rules in its "regex_validation" data. It returns
 * whether the value passes and, on failure, the error text of the first failing rule.
 */
package app.ui2

import android.util.Pair
import com.gardafen.members.sdk.data.Field2
import com.gardafen.members.sdk.utils.SdkUtils
import java.util.regex.Pattern
import java.util.regex.PatternSyntaxException
import org.json.JSONArray

internal fun Field2.validateRegex(value: String?): Pair<Boolean, String?>
{
    // A null or empty value always fails, with no error message.
    if (value.isNullOrEmpty())
        return Pair(false, null)

    val pairJson = SdkUtils.getFieldDataValue(this, "regex_validation")

    // A field without a rule array passes.
    if (pairJson !is JSONArray)
        return Pair(true, null)

    val jsonObjects = pairJson.toJsonObjects()

    for (pairObj in jsonObjects)
    {
        val pattern = pairObj.optString("pattern")

        // Rules with a blank pattern, or a pattern that won't compile, are skipped and so never
        // fail the value.
        if (pattern.isEmpty())
            continue

        try
        {
            val pattern = Pattern.compile(pattern)
            val type = pairObj.optString("type")
            // Unknown validation types are treated as failed
            val invalid = when (type)
            {
                "find" -> !pattern.matcher(value).find()
                "inverse_find" -> pattern.matcher(value).find()
                else -> true
            }

            if (invalid)
                return Pair(false, pairObj.optString("error"))
        }
        catch (ignore: PatternSyntaxException) { }
    }

    return Pair(true, null)
}
