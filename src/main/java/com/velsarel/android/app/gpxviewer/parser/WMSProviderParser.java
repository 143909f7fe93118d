/*
 * Builds a WMSProvider from a WMS capabilities XML file by feeding events from
 * XMLParser.EventBased into three handlers. Element names are lowercased, and onElementStart
 * pushes only the names it recognizes under their expected parent onto mNodeStack, so the stack
 * holds a filtered path from service or capability down to the current element. onText uses the
 * top of that stack, and the entry IndexedKeyBuilder.getFromTop returns for depth 2, to choose
 * which service, capability or layer field the text fills. Layers are built on mLayerInfoStack as
 * they open, attached to their parent as they close, and top-level trees are filtered into the
 * provider's layer list by checkLayerOk. parseWMSProvider wires the listeners, runs the parse and
 * derives the provider's transparency flag.
 */
package com.velsarel.android.app.gpxviewer.parser;

import com.velsarel.android.app.gpxviewer.model.WMSProvider;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.Stack;

import unnamed.IndexedKeyBuilder;

public class WMSProviderParser {
    
    private static final Set<String> SUPPORTED_PROJECTIONS; // Static - applies to every provider
    static {
        // Entries must stay lowercase because onText lowercases and trims the SRS or CRS text
        // before the lookup; the set is wrapped unmodifiable so no caller can change it after
        // class loading.
        Set<String> supportedProjections = Collections.synchronizedSet(new HashSet<String>());
        supportedProjections.add("epsg:3857");
        supportedProjections.add("epsg:3785");
        supportedProjections.add("epsg:3587");
        supportedProjections.add("epsg:102113");
        supportedProjections.add("epsg:102100");
        supportedProjections.add("epsg:900913");
        supportedProjections.add("openlayers:900913");
        supportedProjections.add("900913");
        supportedProjections.add("esri:102113");
        supportedProjections.add("esri:102100");
        supportedProjections.add("osgeo:41001");
        supportedProjections.add("54004"); 
        SUPPORTED_PROJECTIONS = Collections.unmodifiableSet(supportedProjections);
    }
    
    private static final Set<String> SUPPORTED_IMAGE_FORMATS; // Static - applies to every provider
    static {
        // Lookups use the lowercased, trimmed format text, so entries must be lowercase too.
        Set<String> supportedMapImageFormats = Collections.synchronizedSet(new HashSet<String>());
        supportedMapImageFormats.add("image/png");
        supportedMapImageFormats.add("image/jpeg");
        supportedMapImageFormats.add("image/tiff");
        SUPPORTED_IMAGE_FORMATS = Collections.unmodifiableSet(supportedMapImageFormats);
    }
    
    
    /**
     * Element names are compared only after normalizeName lowercases them, so these tag constants
     * must stay lowercase. Attribute names are not lowercased: the href attribute is matched
     * exactly, while opaque is matched with equalsIgnoreCase.
     */
    private static final String TAG_CAPABILITY = "capability";
    private static final String TAG_SERVICE = "service";
    private static final String TAG_NAME = "name";
    private static final String TAG_TITLE = "title";
    private static final String TAG_ABSTRACT = "abstract";
    private static final String TAG_ONLINERESOURCE = "onlineresource";
    private static final String TAG_ONLINERESOURCE_ATTR_HREF = "xlink:href";
    private static final String TAG_FEES = "fees";
    private static final String TAG_ACCESSCONSTRAINTS = "accessconstraints";
    private static final String TAG_MAXWIDTH = "maxwidth";
    private static final String TAG_MAXHEIGHT = "maxheight";
    private static final String TAG_CONTACTINFORMATION = "contactinformation";
    private static final String TAG_CONTACTPERSONPRIMARY = "contactpersonprimary";
    private static final String TAG_CONTACTPERSON = "contactperson";
    private static final String TAG_CONTACTORGANIZATION = "contactorganization";
    private static final String TAG_CONTACTADDRESS = "contactaddress";
    private static final String TAG_ADDRESS = "address";
    private static final String TAG_CITY = "city";
    private static final String TAG_STATEORPROVINCE = "stateorprovince";
    private static final String TAG_POSTCODE = "postcode";
    private static final String TAG_COUNTRY = "country";
    private static final String TAG_CONTACTVOICETELEPHONE = "contactvoicetelephone";
    private static final String TAG_CONTACTELECTRONICMAILADDRESS = "contactelectronicmailaddress";
    private static final String TAG_REQUEST = "request";
    private static final String TAG_GETMAP = "getmap";
    private static final String TAG_FORMAT = "format";
    private static final String TAG_DCPTYPE = "dcptype";
    private static final String TAG_HTTP = "http";
    private static final String TAG_GET = "get";
    private static final String TAG_LAYER = "layer";
    private static final String TAG_LAYER_ATTR_OPAQUE = "opaque";
    private static final String TAG_SRS = "srs";
    private static final String TAG_CRS = "crs";
    
    /**
     * One entry per currently open layer element, innermost on top. The stacks are created once in
     * the constructor and parseWMSProvider does not clear them, so their contents carry over
     * between calls on the same instance.
     */
    private Stack<LayerInfo> mLayerInfoStack = null;
    /**
     * Holds only the names of elements that onElementStart accepted, in nesting order;
     * onElementEnd pops an entry only when the closing name matches the top, so ends of elements
     * that were never pushed leave it untouched.
     */
    private Stack<String> mNodeStack = null;
    
    /**
     * Pairs a layer under construction with the layer it will be appended to when it closes; a
     * null parent marks a top-level layer under capability.
     */
    private class LayerInfo {
        
        public WMSProvider.Layer mLayer;
        public WMSProvider.Layer mParentLayer;
        
        public LayerInfo(WMSProvider.Layer rootLayer, WMSProvider.Layer parentLayer) {
            mLayer = rootLayer;
            mParentLayer = parentLayer;
            
        }
    }
    
    
    public WMSProviderParser() {
        mLayerInfoStack = new Stack<LayerInfo>(); // Layer parsing
        mNodeStack = new Stack<String>(); // Parsing directions
        
    }
    
    
    /**
     * Walks a closed top-level layer tree and adds to the provider the highest layers that
     * qualify: a layer needs at least one supported projection plus either child layers or a
     * non-empty name. A qualifying layer is added with its whole subtree and its children are not
     * checked separately; a failing layer is skipped and each child is checked instead. Example: a
     * root with no SRS and two named children that each have an SRS fails, so both children are
     * added as separate entries.
     */
    private void checkLayerOk(WMSProvider provider, WMSProvider.Layer layer)
    {
        boolean layerBodyOk = layer.mProjections.size() > 0 && (layer.mLayersList.size() > 0 || !layer.mName.equals(""));
        if(!layerBodyOk) {
            for(int i = 0; i<layer.mLayersList.size(); i++) {
                checkLayerOk(provider, layer.mLayersList.get(i));
            }
        } else {
            provider.mLayersList.add(layer);
        }
    }
    
    private void normalizeName(XMLParser.Node node)
    {
        // Mutates the node itself so every later comparison in the start and end handlers sees the
        // lowercase name.
        node.mName = node.mName.toLowerCase(AppSettings.LOCALE);
    }
    
    private void onElementEnd(WMSProvider provider, XMLParser.Node node) {
        
        normalizeName(node);
        
        // Ignores end tags of elements that were never pushed, which keeps the stack balanced
        // against the filtered pushes in onElementStart.
        if(mNodeStack.size() < 1 || !mNodeStack.peek().equals(node.mName))
            return;
        
        if(node.mName.equals(TAG_LAYER)) {
            
            // Child layers close before their parent, so each child is already in its parent's
            // list when the parent closes; a top-level layer therefore reaches checkLayerOk with
            // its complete subtree.
            if(mLayerInfoStack.peek().mParentLayer != null) {
                
                mLayerInfoStack.peek().mParentLayer.mLayersList.add(mLayerInfoStack.peek().mLayer);
                
            } else {
                checkLayerOk(provider, mLayerInfoStack.peek().mLayer);
            }
            
            // Pops only after the layer has been attached or checked, because both branches read
            // the top entry.
            mLayerInfoStack.pop();
        }
        
        mNodeStack.pop();
    }

    private void onElementStart(WMSProvider provider, XMLParser.Node node) {
        
        normalizeName(node);
        
        // Service and capability are pushed wherever they appear, so they act as the roots of
        // every recognized path.
        if(node.mName.equals(TAG_SERVICE)) {
            
            mNodeStack.push(node.mName);
            return;
            
        } else if(node.mName.equals(TAG_CAPABILITY)) {
            
            mNodeStack.push(node.mName);
            return;
        }
        
        // Each branch keys on the top of the stack, meaning the innermost accepted element, and
        // accepts only its expected children. Children that are not accepted are not pushed, so
        // their text is never captured.
        if(mNodeStack.size() >= 1 && mNodeStack.peek().equals(TAG_SERVICE)) {
            
            if(node.mName.equals(TAG_NAME) ||
                    node.mName.equals(TAG_TITLE) ||
                    node.mName.equals(TAG_ABSTRACT) ||
                    node.mName.equals(TAG_ACCESSCONSTRAINTS) ||
                    node.mName.equals(TAG_FEES) ||
                    node.mName.equals(TAG_MAXWIDTH) ||
                    node.mName.equals(TAG_MAXHEIGHT) ||
                    node.mName.equals(TAG_CONTACTINFORMATION)
                ) {
                mNodeStack.push(node.mName);
                return;
            }
            
        } else if(mNodeStack.size() >= 1 && mNodeStack.peek().equals(TAG_CONTACTINFORMATION)) {
            
            if(node.mName.equals(TAG_CONTACTPERSONPRIMARY) ||
                    node.mName.equals(TAG_CONTACTADDRESS) ||
                    node.mName.equals(TAG_CONTACTVOICETELEPHONE) ||
                    node.mName.equals(TAG_CONTACTELECTRONICMAILADDRESS)
                ) {
                mNodeStack.push(node.mName);
                return;
            }
            
        } else if(mNodeStack.size() >= 1 && mNodeStack.peek().equals(TAG_CONTACTPERSONPRIMARY)) {
            
            if(node.mName.equals(TAG_CONTACTPERSON) ||
                    node.mName.equals(TAG_CONTACTORGANIZATION)
                ) {
                mNodeStack.push(node.mName);
                return;
            }
            
        } else if(mNodeStack.size() >= 1 && mNodeStack.peek().equals(TAG_CONTACTADDRESS)) {
            
            if(node.mName.equals(TAG_ADDRESS) ||
                    node.mName.equals(TAG_CITY) ||
                    node.mName.equals(TAG_STATEORPROVINCE) ||
                    node.mName.equals(TAG_POSTCODE) ||
                    node.mName.equals(TAG_COUNTRY)
               )
            {
                mNodeStack.push(node.mName);
                return;
            }
            
        } else if(mNodeStack.size() >= 1 && mNodeStack.peek().equals(TAG_CAPABILITY)) {
            
            // A layer directly under capability has no parent, which marks it as top-level for
            // onElementEnd.
            if(node.mName.equals(TAG_LAYER)) {
                
                startParsingWMSProviderLayer(node, null);
                mNodeStack.push(node.mName);
                return;
                
            } else if(node.mName.equals(TAG_REQUEST)) {
                
                mNodeStack.push(node.mName);
                return;
                
            }
            
        } else if(mNodeStack.size() >= 1 && mNodeStack.peek().equals(TAG_LAYER)) {
            
            // A nested layer takes the layer currently on top of mLayerInfoStack as its parent.
            if(node.mName.equals(TAG_LAYER)) {
                
                startParsingWMSProviderLayer(node, mLayerInfoStack.peek().mLayer);
                mNodeStack.push(node.mName);
                return;
                
            } else if(node.mName.equals(TAG_NAME) ||
                    node.mName.equals(TAG_TITLE) ||
                    node.mName.equals(TAG_ABSTRACT) ||
                    node.mName.equals(TAG_SRS) ||
                    node.mName.equals(TAG_CRS)
            ) {
                mNodeStack.push(node.mName);
                return;
            } else {
                mNodeStack.push(node.mName);
                return;
            }
            
        } else if(mNodeStack.size() >= 1 && mNodeStack.peek().equals(TAG_REQUEST)) {
            
            if(node.mName.equals(TAG_GETMAP)) {
                
                mNodeStack.push(node.mName);
                return;
                
            }
            
        } else if(mNodeStack.size() >= 1 && mNodeStack.peek().equals(TAG_GETMAP)) {
            
            if(node.mName.equals(TAG_FORMAT) ||
               node.mName.equals(TAG_DCPTYPE)
            ) {
                mNodeStack.push(node.mName);
                return;
            }
            
        } else if(mNodeStack.size() >= 1 && mNodeStack.peek().equals(TAG_DCPTYPE)) {
            
            if(node.mName.equals(TAG_HTTP)) {
                
                mNodeStack.push(node.mName);
                return;
                
            }
            
        } else if(mNodeStack.size() >= 1 && mNodeStack.peek().equals(TAG_HTTP)) {
            
            if(node.mName.equals(TAG_GET)) {
                
                mNodeStack.push(node.mName);
                return;
                
            }
            
        } else if(mNodeStack.size() >= 1 && mNodeStack.peek().equals(TAG_GET)) {
            
            // The get, http and dcptype entries are accepted only under getmap, so this href is
            // the GetMap URL; if several online resources appear, the last href read wins.
            if(node.mName.equals(TAG_ONLINERESOURCE)) {
                
                for(int i=0; i<node.mAttributes.size(); i++) {
                    if(node.mAttributes.get(i).mName.equals(TAG_ONLINERESOURCE_ATTR_HREF)) {
                        provider.mCapability.mUrl = node.mAttributes.get(i).mValue;
                    }
                }
                mNodeStack.push(node.mName);
            }
            
        }
    }

    private void onText(WMSProvider provider, String text) {
        
        // Each branch checks the element just below the top, so text is taken only from a field
        // directly inside its expected parent. Assignments overwrite, so the last text for a field
        // wins.
        if (mNodeStack.size() >= 2 && IndexedKeyBuilder.getFromTop(mNodeStack,2).equals(TAG_LAYER)) {
            
            if(mNodeStack.peek().equals(TAG_NAME)) {
                mLayerInfoStack.peek().mLayer.mName = text;
            } else if(mNodeStack.peek().equals(TAG_TITLE)) {
                mLayerInfoStack.peek().mLayer.mTitle = text;
            } else if(mNodeStack.peek().equals(TAG_ABSTRACT)) {
                mLayerInfoStack.peek().mLayer.mDescription = text;
            } else if((
                       mNodeStack.peek().equals(TAG_SRS) ||
                       mNodeStack.peek().equals(TAG_CRS)
                      ) &&
                      SUPPORTED_PROJECTIONS.contains(text.toLowerCase(AppSettings.LOCALE).trim())
            ) {
                // The provider's CRS is taken from the first supported projection of the first
                // layer that gets one, and only while mCrs is still empty; later layers and later
                // projections leave it unchanged.
                if(mLayerInfoStack.peek().mLayer.mProjections.size() == 0 && provider.mCrs.equals(""))
                    provider.mCrs = text;
                mLayerInfoStack.peek().mLayer.mProjections.add(text);
            }
            
        } else if (mNodeStack.size() >= 2 && IndexedKeyBuilder.getFromTop(mNodeStack,2).equals(TAG_SERVICE)) {
            
            if(mNodeStack.peek().equals(TAG_NAME)) {
                provider.mService.mName = text;
            } else if(mNodeStack.peek().equals(TAG_TITLE)) {
                provider.mService.mTitle = text;
            } else if(mNodeStack.peek().equals(TAG_ABSTRACT)) {
                provider.mService.mDescription = text;
            } else if(mNodeStack.peek().equals(TAG_ACCESSCONSTRAINTS)) {
                provider.mService.mAccessConstraints = text;
            } else if(mNodeStack.peek().equals(TAG_FEES)) {
                provider.mService.mFees = text;
            } else if(mNodeStack.peek().equals(TAG_MAXWIDTH)) {
                provider.mService.mMaxWidth = text;
            } else if(mNodeStack.peek().equals(TAG_MAXHEIGHT)) {
                provider.mService.mMaxHeight = text;
            }
            
        } else if (mNodeStack.size() >= 2 && IndexedKeyBuilder.getFromTop(mNodeStack,2).equals(TAG_CONTACTINFORMATION)) {
            
            if(mNodeStack.peek().equals(TAG_CONTACTVOICETELEPHONE)) {
                provider.mService.mContactPhone = text;
            } else if(mNodeStack.peek().equals(TAG_CONTACTELECTRONICMAILADDRESS)) {
                provider.mService.mContactEmail = text;
            }
            
        } else if (mNodeStack.size() >= 2 && IndexedKeyBuilder.getFromTop(mNodeStack,2).equals(TAG_CONTACTPERSONPRIMARY)) {
            
            if(mNodeStack.peek().equals(TAG_CONTACTPERSON)) {
                provider.mService.mContactPerson = text;
            } else if(mNodeStack.peek().equals(TAG_CONTACTORGANIZATION)) {
                provider.mService.mContactOrganization = text;
            }
            
        } else if (mNodeStack.size() >= 2 && IndexedKeyBuilder.getFromTop(mNodeStack,2).equals(TAG_CONTACTADDRESS)) {
            
            if(mNodeStack.peek().equals(TAG_ADDRESS)) {
                provider.mService.mContactAddress = text;
            } else if(mNodeStack.peek().equals(TAG_CITY)) {
                provider.mService.mContactCity = text;
            } else if(mNodeStack.peek().equals(TAG_STATEORPROVINCE)) {
                provider.mService.mContactState = text;
            } else if(mNodeStack.peek().equals(TAG_POSTCODE)) {
                provider.mService.mContactZip = text;
            } else if(mNodeStack.peek().equals(TAG_COUNTRY)) {
                provider.mService.mContactCountry = text;
            }
            
        } else if (mNodeStack.size() >= 2 && IndexedKeyBuilder.getFromTop(mNodeStack,2).equals(TAG_GETMAP)) {
            
            if(mNodeStack.peek().equals(TAG_FORMAT)) {
                // Formats are stored in their normalized form, so "Image/PNG " becomes
                // "image/png"; formats not in SUPPORTED_IMAGE_FORMATS are dropped.
                String format = text.toLowerCase(AppSettings.LOCALE).trim();
                if(SUPPORTED_IMAGE_FORMATS.contains(format))
                    provider.mCapability.mFormats.add(format);
            }
            
        }
    }
    
    /**
     * Pushes the new layer before the element's children are read, so their text and nested layers
     * find it on top of mLayerInfoStack.
     */
    private void startParsingWMSProviderLayer(XMLParser.Node node, WMSProvider.Layer parentLayer) {
        
        WMSProvider.Layer tempLayer = new WMSProvider.Layer();
        
        /* WMS - Nested layers */
        LayerInfo temp = new LayerInfo(tempLayer, parentLayer);
        mLayerInfoStack.push(temp);
        
        /* WMS - Layer opaque */
        for(int i=0; i<node.mAttributes.size(); i++) {
            XMLParser.Attribute attr = node.mAttributes.get(i);
            // An opaque value of "1" or "true", in any case, marks the layer as not transparent;
            // any other value leaves mTransparent as the Layer constructor set it.
            if(attr.mName.equalsIgnoreCase(TAG_LAYER_ATTR_OPAQUE) &&
              (attr.mValue.equalsIgnoreCase("1") || attr.mValue.equalsIgnoreCase("true"))) {
                tempLayer.mTransparent = false;
            }
        }
        
    }
    
    
    /**
     * Returns the filled provider, or null when the XML parser reports failure or any exception is
     * thrown. The service URL and credentials are copied from the arguments, not read from the
     * file.
     */
    public WMSProvider parseWMSProvider(File file, String urlExtra, String username, String password) {
        try {
            
            WMSProvider wmsProvider = new WMSProvider(); // Provider where we will save parsed data
            wmsProvider.mService.mUrl = urlExtra;
            wmsProvider.mService.mUsername = username;
            wmsProvider.mService.mPassword = password;
            
            // The listeners capture wmsProvider and this parser, so every event for this parse
            // writes into the same provider and shares the same two stacks.
            XMLParser.EventBased p = new XMLParser.EventBased();
            
            /* Read in the XML as it is being parsed */
            p.setOnElementStartListener(new XMLParser.EventBased.OnElementStartListener() {
                @Override
                public void onElementStart(XMLParser.Node node) {
                    dispatchElementStart(WMSProviderParser.this, wmsProvider, node);
                }
            });
            p.setOnElementEndListener(new XMLParser.EventBased.OnElementEndListener() {
                @Override
                public void onElementEnd(XMLParser.Node node) {
                    dispatchElementEnd(WMSProviderParser.this, wmsProvider, node);
                }
            });
            p.setOnTextListener(new XMLParser.EventBased.OnTextListener() {
                @Override
                public void onText(String text) {
                    dispatchText(WMSProviderParser.this, wmsProvider, text);
                }
            });
            
            // The transparency flag is set only after the full parse, because it depends on every
            // layer collected into the provider; it is stored as the string "true" or "false".
            if(p.parse(file, false, true)) {
                
                if(wmsProvider.hasRequestableTransparentLayer())
                    wmsProvider.mTransparent = "true";
                else
                    wmsProvider.mTransparent = "false";
                
                return wmsProvider;
            } else {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }
    
    
    /* Static methods for access from inside the onElementStart(...), onElementEnd(...) and onText(...) */
    public static void dispatchElementStart(WMSProviderParser object, WMSProvider provider, XMLParser.Node node) {
        object.onElementStart(provider, node);
    }
    public static void dispatchElementEnd(WMSProviderParser object, WMSProvider provider, XMLParser.Node node) {
        object.onElementEnd(provider, node);
    }
    public static void dispatchText(WMSProviderParser object, WMSProvider provider, String text) {
        object.onText(provider, text);
    }
    
}
