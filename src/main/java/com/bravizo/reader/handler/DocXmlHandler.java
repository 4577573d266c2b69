/*
 * Builds a DocInfo from a SAX event stream of document XML. startElement records the current
 * element name and starts a fresh text buffer. A doc element creates the DocInfo, p_struct creates
 * a DocStruct attached to it, and h or p elements carrying attributes add new HeadItem or PageItem
 * entries to that struct. characters then sends text to the field matching the current element,
 * using curHeading and curParagraph for nested items. Elements must arrive in that order: doc
 * before any field, p_struct before h or p, and an attributed p before e, w, l or a bare h or p,
 * because those targets are null until then.
 */
package com.bravizo.reader.handler;

import android.content.Context;

import com.bravizo.reader.model.docSrc.DocInfo;
import com.bravizo.reader.model.docSrc.DocStruct;
import com.bravizo.reader.model.docSrc.HeadItem;
import com.bravizo.reader.model.docSrc.PageItem;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class DocXmlHandler extends DefaultHandler
{

    /**
     * 标识元素内文字对应的当前节点
     */
    String currentTag = "";

    DocInfo doc;

    /**
     * 当前段落
     */
    PageItem curParagraph;

    /**
     * 当前标题
     */
    HeadItem curHeading;

    /**
     * 当前附属结构
     */
    DocStruct curStruct;

    /**
     * 是否在标题段内
     */
    boolean inHeading = false;

    /**
     * 是否在正文段内
     */
    boolean inParagraph = false;

    StringBuffer textBuffer = new StringBuffer();

    String pendingText = "";

    /**
     * Null until a doc start tag has been parsed, so read it after the parse returns.
     */
    public DocInfo getDoc()
    {
        return doc;
    }

    Context context;

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
    {
        // A new buffer per start tag keeps text from the previous element out of this element's
        // value.
        textBuffer = new StringBuffer();
        currentTag = localName;
        if (localName.equals("doc"))
        {
            doc = new DocInfo();

        }
        else if (localName.equals("p_struct"))
        {
            curStruct = new DocStruct();
            doc.setP_struct(curStruct);
        }
        else if (localName.equals("h"))
        {

            // An attributed h opens a heading entry; a bare h is a text field of the current
            // paragraph, and inHeading tells characters which case applies.
            if (attributes.getLength() > 0)
            {
                curHeading = new HeadItem();
                curStruct.getHs().add(curHeading);
                // Takes the first attribute whatever its name, so attribute order in the XML
                // decides N.
                curHeading.setN(attributes.getValue(0));
                inHeading = true;
            }
            else
            {
                inHeading = false;
            }
        }
        else if (localName.equals("p"))
        {
            // Same split as h: an attributed p opens a paragraph entry, and a bare p carries text
            // for that paragraph.
            if (attributes.getLength() > 0)
            {
                curParagraph = new PageItem();
                curStruct.getPs().add(curParagraph);
                curParagraph.setN(attributes.getValue(0));
                inParagraph = true;
            }
            else
            {
                inParagraph = false;
            }
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException
    {
        // With no current tag, text after a close tag matches no branch in characters and is only
        // buffered.
        currentTag = "";
        if (localName.equals("doc"))
        {
        }
    }

    //通过characters方法得到节点中包含的文本
    @Override
    public void characters(char[] ch, int start, int length) throws SAXException
    {
        String temp = new String(ch, start, length);
        // SAX may deliver one element's text in several chunks, so each branch below stores the
        // whole buffer so far, and the last chunk leaves the full value; for example, chunks "Ann"
        // and "ual" set the field to "Ann" and then "Annual".
        textBuffer.append(temp);
        if (currentTag.equals("p_code"))
        {
            doc.setP_code(textBuffer.toString());
        }
        else if (currentTag.equals("annotate_time"))
        {
            // parseInt runs on each partial buffer, so the text must be a plain decimal int with
            // no surrounding whitespace, or NumberFormatException escapes the callback.
            doc.setAnnotate_time(Integer.parseInt(textBuffer.toString()));
        }
        else if (currentTag.equals("p_name"))
        {
            doc.setP_name(textBuffer.toString());
        }
        else if (currentTag.equals("p_state"))
        {
            doc.setP_state(textBuffer.toString());
        }
        else if (currentTag.equals("p_exist"))
        {
            doc.setP_exist(textBuffer.toString());
        }
        else if (currentTag.equals("p_struct_if"))
        {
            doc.setP_struct_if(textBuffer.toString());
        }
        else if (currentTag.equals("p_pagecount"))
        {
            doc.setP_pagecount(textBuffer.toString());
        }
        else if (currentTag.equals("p_swfcount"))
        {
            doc.setP_swfcount(textBuffer.toString());
        }
        else if (currentTag.equals("p_doc_format"))
        {
            doc.setP_doc_format(textBuffer.toString());
        }
        else if (currentTag.equals("p_pic"))
        {
            doc.setP_pic(textBuffer.toString());
        }
        else if (currentTag.equals("p_swf"))
        {
            doc.setP_swf(textBuffer.toString());
        }
        else if (currentTag.equals("p_expire_time"))
        {
            doc.setP_expire_time(textBuffer.toString());
        }
        else if (currentTag.equals("p_ebthost"))
        {
            doc.setP_ebthost(textBuffer.toString());
        }
        else if (currentTag.equals("p_converted"))
        {
            doc.setP_converted(textBuffer.toString());
        }
        else if (currentTag.equals("p_remain_page_count"))
        {
            doc.setP_remain_page_count(textBuffer.toString());
        }
        else if (currentTag.equals("p_vip"))
        {
            // The p_vip text is stored through setExtraInfo, not a setter named after p_vip.
            doc.setExtraInfo(textBuffer.toString());
        }
        else if (currentTag.equals("p_id"))
        {
            doc.setP_id(textBuffer.toString());
        }
        else if (currentTag.equals("h"))
        {
            if (inHeading)
            {
                curHeading.setContent(textBuffer.toString());
            }
            else
            {
                // A bare h inside a paragraph sets that paragraph's H instead of a heading.
                curParagraph.setH(textBuffer.toString());
            }
        }
        else if (currentTag.equals("p"))
        {
            // Only a bare p's text is stored; text directly inside an attributed p is ignored.
            if (!inParagraph)
                curParagraph.setP(textBuffer.toString());
        }
        else if (currentTag.equals("e"))
        {
            curParagraph.setE(textBuffer.toString());
        }
        else if (currentTag.equals("w"))
        {
            curParagraph.setW(textBuffer.toString());
        }
        else if (currentTag.equals("l"))
        {
            curParagraph.setL(textBuffer.toString());
        }

    }

    @Override
    public void endDocument() throws SAXException
    {

    }

    @Override
    public void startDocument() throws SAXException
    {
    }

}
