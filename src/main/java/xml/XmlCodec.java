/*
 * Pairs parsing an XML element into T with serializing an object to XML text.
 */
package xml;

import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;

public interface XmlCodec<T> {

    T parse(XmlPullParser parser);

    XmlStringBuilder serialize(Object o);
}
