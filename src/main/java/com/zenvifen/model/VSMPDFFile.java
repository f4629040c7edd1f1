/*
 * Extends the com.sun.pdfview PDFFile to read a page's MediaBox. It walks the page tree from the
 * root's Pages entry down to the requested page. It then takes the MediaBox from that page or from
 * the nearest ancestor that defines one, and converts it with parseRect.
 */
package com.zenvifen.model;

import android.graphics.RectF;

import com.sun.pdfview.PDFFile;
import com.sun.pdfview.PDFObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.sf.andpdf.nio.ByteBuffer;

//--------------------------------------------------------------------------------

public class VSMPDFFile extends PDFFile
{
    public VSMPDFFile(ByteBuffer _buf) throws IOException
    {
        super(_buf);
    }

    //----------------------------------------------------------------------

    public RectF getMediaBox(int _pageNumber)
    {
        // Any exception from the lookup ends in the null return below, including the one raised
        // when an out-of-range page number leaves findPage returning null.
        try
        {
            HashMap<String, PDFObject> resources = new HashMap<String, PDFObject>();

            PDFObject page = findPage(getRoot().getDictRef("Pages"), 0, _pageNumber, resources);

            return parseRect(getInheritedValue(page, "MediaBox"));
        }
        catch (Exception e)
        {
        }

        return null;
    }

    //----------------------------------------------------------------------

    private PDFObject findPage(PDFObject _node, int _soFar, int _target, Map<String, PDFObject> _resources) throws IOException
    {
        // Resource entries from each node on the path are merged into _resources from the root
        // downward, so a deeper node's key replaces an ancestor's.
        PDFObject resources = _node.getDictRef("Resources");

        if (resources != null)
        {
            _resources.putAll(resources.getDictionary());
        }

        PDFObject type = _node.getDictRef("Type");

        if ((type != null) && type.getStringValue().equals("Page"))
        {
            // found the page, return it
            return _node;
        }
        else
        {
            // get the kids of this node
            PDFObject kidsObject = _node.getDictRef("Kids");

            if (kidsObject != null)
            {
                PDFObject kids[] = kidsObject.getArray();

                for (int i = 0; i < kids.length; i++)
                {
                    PDFObject countObject = kids[i].getDictRef("Count");
                    int count = 1;

                    if (countObject != null)
                    {
                        count = countObject.getIntValue();
                    }

                    // _target is 1-based: each kid covers Count pages (1 when it has no Count),
                    // and the walk descends into the first kid whose range reaches the target;
                    // with kids of 3 and 5 pages and target 5, 0+3 < 5 makes _soFar 3, then 3+5 >=
                    // 5 selects the second kid.
                    if (_soFar + count >= _target)
                    {
                        return findPage(kids[i], _soFar, _target, _resources);
                    }

                    _soFar += count;
                }
            }
        }

        // Reached when a non-page node has no Kids or the target lies beyond every kid's range.
        return null;
    }

    //----------------------------------------------------------------------

    private PDFObject getInheritedValue(PDFObject _node, String _name) throws IOException
    {
        // Walks up Parent links until a node defines the key, so a MediaBox set on a Pages node
        // applies to all pages below it; null when no node on the chain has it.
        PDFObject result = _node.getDictRef(_name);

        if (result == null)
        {
            PDFObject parent = _node.getDictRef("Parent");
            if (parent != null)
            {
                result = getInheritedValue(parent, _name);
            }
        }

        return result;
    }

}

//--------------------------------------------------------------------------------
