/*
 * Records each XMLWriter call as a small XMLObject in an ordered list instead of producing text,
 * so the sequence can later be replayed into another XMLWriter. writeXML walks the list in
 * insertion order and makes the matching call on the target writer, so the target sees the same
 * calls in the same order. Element and attribute names pass through a per-instance map so that
 * equal names share one String instance. The current prefix is both recorded as an entry and kept
 * in a field, so getCurrentPrefix answers without a replay. toString renders an approximate XML
 * text of the recorded entries for inspection.
 */
package com.oracle.determinations.util.xml;

import com.oracle.determinations.util.Base64;
import com.oracle.determinations.util.io.StreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An {@link XMLWriter XMLWriter} that places the data
 * contained within a list instead of the usual writing to
 * a {@link java.io.Writer Writer} or {@link java.io.OutputStream OutputStream}.
 * <br>
 * Programmer should NOT pass these objects and NOT use them.
 * By API definition, they should be opaque!
 *
 *
 */
public final class XMLObjectWriter
  implements XMLWriter, XMLObject
{
  /**
   * Replays setCurrentPrefix so the target switches prefix at the same position in the call
   * sequence as when it was recorded.
   */
  private static final class CurrentPrefixObject
    implements XMLObject
  {
    private final String currentPrefix;

    protected CurrentPrefixObject( String currentPrefix )
    {
      this.currentPrefix = currentPrefix;
    }

    @Override
    public void writeXML( XMLWriter writer )
    {
      writer.setCurrentPrefix( currentPrefix );
    }

    @Override
    public String toString()
    {
      // String concatenation turns a null prefix into "xmlns:null" rather than failing.
      return "xmlns:" + currentPrefix;
    }
  }

  /**
   * A complete element with optional text content and no attributes.
   */
  private static final class ElementData
    implements XMLObject
  {
    private final String elementName;
    private final String data;

    protected ElementData( String elementName, String data )
    {
      this.elementName = elementName;
      this.data = data;
    }

    @Override
    public void writeXML( XMLWriter writer )
      throws IOException
    {
      writer.writeElement( elementName, data );
    }

    @Override
    public String toString()
    {
      // Null or empty data renders as self-closing: name "a" with data "" gives "<a />", while
      // data "x" gives "<a>x</a>" with the text escaped.
      if ( data != null && data.length() > 0 )
      {
        return '<' + elementName + '>' + XMLStringUtils.escapeXML( data ) + "</" + elementName + '>';
      }
      else
      {
        return '<' + elementName + " />";
      }
    }
  }

  /**
   * Holds parallel arrays in which attributes[i] is paired with values[i].
   */
  private static final class ElementAttrData
    implements XMLObject
  {
    private final String elementName;
    private final String[] attributes;
    private final String[] values;
    private final String data;

    protected ElementAttrData( String elementName, String[] attributes, String[] values, String data )
    {
      this.elementName = elementName;
      this.attributes = attributes;
      this.values = values;
      this.data = data;
    }

    @Override
    public void writeXML( XMLWriter writer )
      throws IOException
    {
      writer.writeElement( elementName, attributes, values, data );
    }

    @Override
    public String toString()
    {
      final StringBuffer sb = new StringBuffer();
      sb.append( '<' ).append( elementName );
      // Attributes appear in the string only when the arrays are non-empty and of equal length;
      // writeXML still passes the arrays exactly as stored.
      if ( attributes.length > 0
           && attributes.length == values.length )
      {
        for ( int i = 0; i < attributes.length; i++ )
        {
          // A null value leaves that attribute out, e.g. attributes {"a","b"} with values
          // {"1",null} renders only ` a="1"`.
          if ( values[ i ] != null )
          {
            sb.append( ' ' ).append( attributes[ i ] ).append( "=\"" ).append( XMLStringUtils.escapeXML( values[ i ] ) ).append( '"' );
          }
        }
      }

      if ( data != null && data.length() > 0 )
      {
        sb.append( '>' ).append( XMLStringUtils.escapeXML( data ) ).append( "</" ).append( elementName ).append( '>' );
      }
      else
      {
        sb.append( " />" );
      }

      return sb.toString();
    }
  }


  /**
   * Records only the opening tag; the matching close is a separate XMLCloseElement entry, and
   * nothing here checks that opens and closes balance.
   */
  private static final class XMLOpenElement
    implements XMLObject
  {
    private final String elementName;

    protected XMLOpenElement( String elementName )
    {
      this.elementName = elementName;
    }

    @Override
    public void writeXML( XMLWriter writer )
      throws IOException
    {
      writer.openElement( elementName );
    }

    @Override
    public String toString()
    {
      return '<' + elementName + '>';
    }
  }

  /**
   * Uses the same attribute rendering rules as ElementAttrData, but always ends the tag with a
   * plain '>' because content and the close tag follow as separate entries.
   */
  private static final class XMLOpenElementAttr
    implements XMLObject
  {
    private final String elementName;
    private final String[] attributes;
    private final String[] values;

    protected XMLOpenElementAttr( String elementName, String[] attributes, String[] values )
    {
      this.elementName = elementName;
      this.attributes = attributes;
      this.values = values;
    }

    @Override
    public void writeXML( XMLWriter writer )
      throws IOException
    {
      writer.openElement( elementName, attributes, values );
    }

    @Override
    public String toString()
    {
      final StringBuffer sb = new StringBuffer();
      sb.append( '<' ).append( elementName );
      if ( attributes.length > 0
           && attributes.length == values.length )
      {
        for ( int i = 0; i < attributes.length; i++ )
        {
          if ( values[ i ] != null )
          {
            sb.append( ' ' ).append( attributes[ i ] ).append( "=\"" ).append( XMLStringUtils.escapeXML( values[ i ] ) ).append( '"' );
          }
        }
      }
      sb.append( '>' );

      return sb.toString();
    }
  }

  private static final class XMLCloseElement
    implements XMLObject
  {
    private final String elementName;

    protected XMLCloseElement( String elementName )
    {
      this.elementName = elementName;
    }

    @Override
    public void writeXML( XMLWriter writer )
      throws IOException
    {
      writer.closeElement( elementName );
    }

    @Override
    public String toString()
    {
      return "</" + elementName + '>';
    }
  }

  /**
   * When data is null, the text keeps a space before "?>", giving "<?target ?>".
   */
  private static final class ProcessingInstruction
    implements XMLObject
  {
    private final String target;
    private final String data;

    protected ProcessingInstruction( String target, String data )
    {
      this.target = target;
      this.data = data;
    }

    @Override
    public void writeXML( XMLWriter writer )
      throws IOException
    {
      writer.writeProcessingInstruction( target, data );
    }

    @Override
    public String toString()
    {
      if ( data != null )
      {
        return "<?" + target + ' ' + data + "?>";
      }
      else
      {
        return "<?" + target + " ?>";
      }
    }
  }

  /**
   * Carries no state, so the target writer's writeProlog decides the actual prolog on replay; the
   * toString text is fixed.
   */
  private static final class XMLProlog
    implements XMLObject
  {
    protected XMLProlog()
    {
      // Nothing
    }

    @Override
    public void writeXML( XMLWriter writer )
      throws IOException
    {
      writer.writeProlog();
    }

    @Override
    public String toString()
    {
      return "<?xml version=\"1.0\">";
    }
  }

  /**
   * Holds the raw bytes, not Base64 text; encoding happens in the target writer at replay time or
   * in toString.
   */
  private static final class XMLBase64Data
    implements XMLObject
  {
    private final ByteBuffer base64Data;

    public XMLBase64Data( ByteBuffer base64Data )
    {
      this.base64Data = base64Data;
    }

    @Override
    public void writeXML( XMLWriter writer )
      throws IOException
    {
      // A fresh read-only view is used on each call, so replaying or printing never moves the
      // stored buffer's position and the same bytes can be replayed repeatedly.
      writer.writeBase64Buffer( base64Data.asReadOnlyBuffer() );
    }

    @Override
    public String toString()
    {
      return Base64.encodeToString( base64Data.asReadOnlyBuffer() );
    }
  }

  /**
   * Only toString escapes the text here; on replay, the target's writeString decides how the text
   * is escaped.
   */
  private static final class XMLString
    implements XMLObject
  {
    private final String data;

    protected XMLString( String data )
    {
      this.data = data;
    }

    @Override
    public void writeXML( XMLWriter writer )
      throws IOException
    {
      writer.writeString( data );
    }

    @Override
    public String toString()
    {
      return XMLStringUtils.escapeXML( data );
    }
  }

  private static final class XMLCData
    implements XMLObject
  {
    private final String data;

    protected XMLCData( String data )
    {
      this.data = data;
    }

    @Override
    public void writeXML( XMLWriter writer )
      throws IOException
    {
      writer.writeCData( data );
    }

    /**
     * Unlike the other entries, the data is inserted without escaping.
     */
    @Override
    public String toString()
    {
      final StringBuffer sb = new StringBuffer();
      sb.append( "<![CDATA [" );
      sb.append( data );
      sb.append( "]]>" );
      return sb.toString();
    }
  }


  /**
   * The ordered record of calls; every write method appends to it, and no shown method removes
   * entries.
   */
  private final List<XMLObject> m_XMLObjects;
  /**
   * Maps each name seen to its canonical instance; the key and the value are the same object.
   */
  private final Map<String, String> m_XMLNames;
  /**
   * Stays null until setCurrentPrefix is called; it reflects the last prefix recorded.
   */
  private String m_CurrentPrefix = null;


  public XMLObjectWriter()
  {
    this.m_XMLObjects = new ArrayList<>();
    this.m_XMLNames = new HashMap<>();
  }

  /**
   * Cache of canonical strings.
   *
   * @param val         The raw string.
   *
   * @return The canonical string.
   */
  private String canonicalString( String val )
  {
    // Value null?
    if ( val == null )
      return null;

    // Return the canonical string
    String canonical;

    // Have we seen it?
    if ( m_XMLNames.containsKey( val ) )
    {
      // Have the canonical string
      canonical = m_XMLNames.get( val );
    }
    else
    {
      // Not seen, so add it
      canonical = new String( val );
      // The copy is stored as both key and value, so a later equal string finds it and receives
      // this same instance; for example, two writeElement("item") calls made with different String
      // objects both record the single stored copy.
      m_XMLNames.put( canonical, canonical );
    }

    // Return (done)
    return canonical;
  }

  /**
   * Returns a new array of canonical names, so later changes to the caller's names array do not
   * affect the record; null or empty input is returned as is.
   */
  private String[] canonicalAttrs( String[] attrs )
  {
    // Were any passed in?
    if ( attrs == null )
      return null;

    // Any to canonicialize?
    if ( attrs.length == 0 )
      return attrs;

    // Copy the attributes
    String[] canonical = new String[ attrs.length ];
    for( int i = 0 ; i < attrs.length ; i++ )
      canonical[ i ] = canonicalString( attrs[ i ] );

    // Return (done)
    return canonical;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public XMLWriter setCurrentPrefix( String currentPrefix )
  {
    // The prefix is recorded as an entry so that replay applies it at this exact point, and it is
    // also kept in the field so it can be read back immediately.
    m_XMLObjects.add( new CurrentPrefixObject( currentPrefix ) );
    m_CurrentPrefix = currentPrefix;

    // Return (done)
    return this;
  }

  @Override
  public String getCurrentPrefix()
  {
    // Return the current prefix
    return m_CurrentPrefix;
  }

  /**
   * Writes an empty element with attributes and no data.
   * @param elementName    The element name.
   * @param attributes     The attributes names.
   * @param values         The attributes values.
   *
   * @return The {@link XMLWriter XMLWriter}.
   */
  @Override
  public XMLWriter writeElement( String elementName, String[] attributes, String[] values )
  {
    // Passing null data makes the entry render as a self-closing element.
    return writeElement( elementName, attributes, values, null );
  }

  @Override
  public XMLWriter writeElement( String elementName )
  {
    // The cast selects the String-data overload among the writeElement overloads.
    return writeElement( elementName, (String)null );
  }

  @Override
  public XMLWriter writeElement( String elementName, String data )
  {
    m_XMLObjects.add( new ElementData( canonicalString( elementName ), data ) );
    return this;
  }

  @Override
  public XMLWriter writeElement( String elementName, XMLAttributes attributes, String data )
  {
    // The XMLAttributes object is flattened into its two arrays when the call is recorded, not at
    // replay.
    return writeElement( elementName, attributes.getAttrArray(), attributes.getValArray(), data );
  }

  @Override
  public XMLWriter writeElement( String elementName, String[] attributes, String[] values, String data )
  {
    // Only the names are canonicalized and copied; the values array is stored by reference, so
    // changes the caller makes to it later show up at replay.
    m_XMLObjects.add( new ElementAttrData( canonicalString( elementName ), canonicalAttrs( attributes ), values, data ) );
    return this;
  }

  @Override
  public XMLWriter openElement( String elementName )
  {
    m_XMLObjects.add( new XMLOpenElement( canonicalString( elementName ) ) );
    return this;
  }

  @Override
  public XMLWriter openElement( String elementName, XMLAttributes attributes )
  {
    return openElement( elementName, attributes.getAttrArray(), attributes.getValArray() );
  }

  @Override
  public XMLWriter openElement( String elementName, String[] attributes, String[] values )
  {
    m_XMLObjects.add( new XMLOpenElementAttr( canonicalString( elementName ), canonicalAttrs( attributes ), values ) );
    return this;
  }

  @Override
  public XMLWriter closeElement( String elementName )
  {
    m_XMLObjects.add( new XMLCloseElement( canonicalString( elementName ) ) );
    return this;
  }

  @Override
  public XMLWriter writeProcessingInstruction( String target, String data )
  {
    // The target and data are stored as given and are not canonicalized, unlike element names.
    m_XMLObjects.add( new ProcessingInstruction( target, data ) );
    return this;
  }

  @Override
  public XMLWriter writeProlog()
  {
    m_XMLObjects.add( new XMLProlog() );
    return this;
  }

  @Override
  public XMLWriter writeString( String data )
  {
    m_XMLObjects.add( new XMLString( data ) );
    return this;
  }

  @Override
  public XMLWriter writeCData( String data )
  {
    m_XMLObjects.add( new XMLCData( data ) );
    return this;
  }

  /**
   * A null array records nothing; ByteBuffer.wrap shares the caller's array, so later changes to
   * it appear at replay.
   */
  @Override
  public XMLWriter writeBase64Bytes( byte[] bytes )
  {
    // Add the data?
    if ( bytes != null )
      m_XMLObjects.add( new XMLBase64Data( ByteBuffer.wrap( bytes ) ) );

    // Return (done)
    return this;
  }

  @Override
  public XMLWriter writeBase64Buffer( ByteBuffer buffer )
  {
    // Add the data?
    if ( buffer != null )
      m_XMLObjects.add( new XMLBase64Data( buffer.asReadOnlyBuffer() ) );

    // Return (done)
    return this;
  }

  @Override
  public XMLWriter writeBase64Stream( InputStream is )
  {
    // Add the data?
    if ( is != null )
      m_XMLObjects.add( new XMLBase64Data( StreamUtils.readStreamToBuffer( is ) ) );

    // Return (done)
    return this;
  }

  @Override
  public void writeXML( XMLWriter writer )
    throws IOException
  {
    // If the target throws an IOException, replay stops at that entry and the entries before it
    // have already been written to the target.
    for ( int i = 0; i < m_XMLObjects.size(); i++ )
    {
      XMLObject o = m_XMLObjects.get( i );
      o.writeXML( writer );
    }
  }

  @Override
  public String toString()
  {
    final StringBuffer sb = new StringBuffer();
    sb.append( "XMLObjectWriter { " );

    for ( int i = 0; i < m_XMLObjects.size(); i++ )
    {
      // Each entry's toString is appended back to back, with no separators between entries.
      sb.append( m_XMLObjects.get( i ) );
    }

    sb.append( " }" );

    return sb.toString();
  }
}
