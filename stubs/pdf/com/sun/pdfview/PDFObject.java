// Stand-in for the Android PDF library's PDFObject (the library is not served): a PDF value as
// Apache PDFBox parsed it, with only the accessors the app calls.
package com.sun.pdfview;

import java.util.HashMap;
import java.util.Map;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSString;

public class PDFObject {

    private final COSBase mValue;

    PDFObject(COSBase value) {
        mValue = value instanceof COSObject ? ((COSObject) value).getObject() : value;
    }

    /**
     * The value stored under the key of a dictionary, or null.
     */
    public PDFObject getDictRef(String key) {
        if (!(mValue instanceof COSDictionary))
            return null;

        COSBase value = ((COSDictionary) mValue).getDictionaryObject(key);
        return value == null ? null : new PDFObject(value);
    }

    public Map<String, PDFObject> getDictionary() {
        Map<String, PDFObject> dictionary = new HashMap<>();
        if (mValue instanceof COSDictionary) {
            for (Map.Entry<COSName, COSBase> entry : ((COSDictionary) mValue).entrySet())
                dictionary.put(entry.getKey().getName(), new PDFObject(entry.getValue()));
        }
        return dictionary;
    }

    /**
     * The text of a name or a string.
     */
    public String getStringValue() {
        if (mValue instanceof COSName)
            return ((COSName) mValue).getName();
        if (mValue instanceof COSString)
            return ((COSString) mValue).getString();
        return null;
    }

    public PDFObject[] getArray() {
        if (!(mValue instanceof COSArray))
            return null;

        COSArray array = (COSArray) mValue;
        PDFObject[] values = new PDFObject[array.size()];
        for (int i = 0; i < values.length; i++)
            values[i] = new PDFObject(array.getObject(i));
        return values;
    }

    public int getIntValue() {
        return mValue instanceof COSNumber ? ((COSNumber) mValue).intValue() : 0;
    }

    float getFloatValue() {
        return mValue instanceof COSNumber ? ((COSNumber) mValue).floatValue() : 0;
    }
}
