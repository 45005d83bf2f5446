/*
 * Reads an XML document rooted at "categories" with android.sax element listeners and builds one
 * Category for each nested subcategory element. Header texts (pagetitle, cat, title, icon) go into
 * the public string fields. Each finished subcategory is appended to catItems and also sorted into
 * subcats groups according to its hn text. returnCatItems records the source file and then runs
 * parse. catItems and subcats are never cleared here, so calling parse again on the same instance
 * adds to the earlier results.
 */
package gr.cyravio.plus4u.parsers;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.LocalFiles;

import gr.cyravio.plus4u.structures.CatItems;
import gr.cyravio.plus4u.structures.Category;
import gr.cyravio.plus4u.structures.SubcategoryObject;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SubcategoryParser extends DefaultHandler
{
    /**
     * Filled by the header tag listeners. A tag missing from the document leaves the value from
     * the field initializer or from an earlier parse.
     */
    public String pageTitle = "";
    public String cat = "";
    public String title = "";
    public String icon = "";
    /**
     * Groups of categories in document order. A new group starts at each subcategory whose hn text
     * is non-empty, or when no group exists yet.
     */
    public ArrayList<SubcategoryObject> subcats = new ArrayList<SubcategoryObject>();

    private File XMLFile;
    private Category category;
    /**
     * Set only by the hn listener and never reset per subcategory, so a subcategory without an hn
     * tag reuses the previous subcategory's flag.
     */
    private boolean caseSameSubcat;
    /**
     * The group created most recently. Following categories with an empty hn are appended to the
     * last entry of subcats, not through this field.
     */
    private SubcategoryObject subcategoryObject;
    private CatItems catItems = new CatItems();

    /**
     * XMLFile must be assigned before parse runs, because the SAXException handler reads that file
     * to attach its contents to the error report. Returns catItems even when parse fails and
     * returns null.
     */
    public CatItems returnCatItems(InputStream _is, File xmlFile)
    {
        XMLFile = xmlFile;
        parse(_is);
        return catItems;
    }

    /**
     * Returns the Category built for the last subcategory element. Returns null when the document
     * has none, or when parsing throws.
     */
    public Category parse(InputStream _is)
    {
        RootElement root = new RootElement("categories");

        Element pageTitleTag = root.getChild("pagetitle");
        Element categoryTag = root.getChild("category");
        // cat, title and icon are children of category, not of subcategory. cat is copied into
        // each Category when its subcategory starts, so a cat tag placed after the subcategories
        // is not copied into them.
        Element catTag = categoryTag.getChild("cat");
        Element titleTag = categoryTag.getChild("title");
        Element iconTag = categoryTag.getChild("icon");
        Element subcatsTag = categoryTag.getChild("subcats");
        Element subcategory = subcatsTag.getChild("subcategory");
        Element subCatTag = subcategory.getChild("subcat");
        Element linkIdTag = subcategory.getChild("linkid");
        Element subCatNameTag = subcategory.getChild("subcatname");
        Element groupNameTag = subcategory.getChild("groupname");
        Element subCatImgTag = subcategory.getChild("subcatimg");
        Element subCatImgDateTag = subcategory.getChild("subcatimgdate");
        Element hnTag = subcategory.getChild("hn");
        Element hpTag = subcategory.getChild("hp");
        Element hpdateTag = subcategory.getChild("hpdate");
        Element hsTag = subcategory.getChild("hs");

        catTag.setEndTextElementListener(new EndTextElementListener()
        {
            @Override
            public void end(String body)
            {
                cat = body;
            }
        });

        titleTag.setEndTextElementListener(new EndTextElementListener()
        {
            @Override
            public void end(String body)
            {
                title = body;
            }
        });

        iconTag.setEndTextElementListener(new EndTextElementListener()
        {
            @Override
            public void end(String body)
            {
                icon = body;
            }
        });

        subcategory.setStartElementListener(new StartElementListener()
        {
            @Override
            public void start(Attributes attributes)
            {
                // A fresh Category for every subcategory. The child text listeners below write
                // into this object until the end listener files it.
                SubcategoryParser.this.category = new Category();
                SubcategoryParser.this.category.cat = cat;
            }
        });

        subcategory.setEndElementListener(new EndElementListener()
        {
            @Override
            public void end()
            {
                // Example: three subcategories with hn "A", "", "B" give two groups, A holding the
                // first two categories and B holding the third. A first subcategory with an empty
                // hn still starts a group, with an empty name, because subcats is empty.
                catItems.add(SubcategoryParser.this.category);
                //an empty hn adds this category to the last subcat group,
                //otherwise a new group is started with this category
                if(caseSameSubcat && subcats.size() > 0)
                {
                    int last = subcats.size() - 1;
                    subcats.get(last).subcats.add(SubcategoryParser.this.category);
                }
                else
                {
                    subcategoryObject = new SubcategoryObject();
                    // The group takes its name and image from the hn and hp of the category that
                    // opened it.
                    subcategoryObject.subCatName = SubcategoryParser.this.category.hn;
                    subcategoryObject.subCatImage = SubcategoryParser.this.category.hp;
                    subcategoryObject.subcats.add(SubcategoryParser.this.category);
                    subcats.add(subcategoryObject);
                }
            }
        });

        pageTitleTag.setEndTextElementListener(new EndTextElementListener()
        {
            @Override
            public void end(String body)
            {
                pageTitle = body;
            }
        });

        subCatTag.setEndTextElementListener(new EndTextElementListener()
        {
            @Override
            public void end(String body)
            {
                // Like the other subcategory child listeners, this one writes to the Category
                // created at subcategory start. A child text arriving outside a subcategory would
                // hit the previous category or a null one.
                category.subCat = body;
            }
        });

        linkIdTag.setEndTextElementListener(new EndTextElementListener()
        {
            @Override
            public void end(String body)
            {
                category.linkId = body;
            }
        });

        subCatNameTag.setEndTextElementListener(new EndTextElementListener()
        {
            @Override
            public void end(String body)
            {
                category.subCatName = body;
            }
        });

        groupNameTag.setEndTextElementListener(new EndTextElementListener()
        {
            @Override
            public void end(String body)
            {
                category.groupName = body;
            }
        });

        subCatImgTag.setEndTextElementListener(new EndTextElementListener()
        {
            @Override
            public void end(String body)
            {
                category.subCatImg = body;
            }
        });

        subCatImgDateTag.setEndTextElementListener(new EndTextElementListener()
        {
            @Override
            public void end(String body)
            {
                category.subCatImgDate = body;
            }
        });

        hnTag.setEndTextElementListener(new EndTextElementListener()
        {
            @Override
            public void end(String body)
            {
                category.hn = body;
                // An empty hn text marks this category as belonging to the current group.
                caseSameSubcat = body.equals("");
            }
        });

        hpTag.setEndTextElementListener(new EndTextElementListener()
        {
            @Override
            public void end(String body)
            {
                category.hp = body;
            }
        });

        hpdateTag.setEndTextElementListener(new EndTextElementListener()
        {
            @Override
            public void end(String body)
            {
                category.hpdate = body;
            }
        });

        hsTag.setEndTextElementListener(new EndTextElementListener()
        {
            @Override
            public void end(String body)
            {
                category.hs = body;
            }
        });

        try
        {
            Xml.parse(_is, Xml.Encoding.UTF_8, root.getContentHandler());
            return this.category;
        }
        catch (SAXException ex)
        {
            String fileText = "";
            // Any failure while reading the file is swallowed and leaves fileText empty. With
            // empty text the parse error is not reported at all.
            try { fileText = LocalFiles.ReadFileContents(XMLFile); } catch (Exception e) {}
            if(fileText.length() > 0) ErrorHandler.PostError(ex, fileText);
        }
        catch (Exception ex)
        {
            // Errors other than SAX errors are only printed, not posted with the file contents.
            ErrorHandler.PrintError(ex);
        }
        return null;
    }
}
