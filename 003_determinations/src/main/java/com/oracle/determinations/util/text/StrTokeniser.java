package com.oracle.determinations.util.text;

import java.util.ArrayList;
import java.util.List;

/**
 * Simple string tokeniser to split a string into tokens using a specfied delimiter character. A token 
 * can be wrapped with quote marks to contain the delimiter.
 */
public final class StrTokeniser
{
  /**
   * Each token is computed once and cached, so later changes to the ignore-empty setting do not
   * affect a list that has already been built.
   */
  private final char mDelim;
  private boolean mIgnoreEmptyTokens;
  private final char mQuote;
  private final String mStr ;
  private List<String> mTokens;
  
  private static final char NULLCHAR = (char)0;
  
  /**
   * Cosntruct an instance of this tokeniser using the specified string and delimter character.
   * @param str String to split into tokens.
   * @param delim Delimter character.
   */
  public StrTokeniser(final String str, final char delim)
  {
    // A quote of NULLCHAR switches quote handling off entirely, so a string containing char 0 is
    // never treated as quoted.
    this(str, delim, NULLCHAR);
  }
  
  /**
   * Cosntruct an instance of this tokeniser using the specified string, delimter character and quote character. 
   * The quote markers will be removed when a token is quoted.
   * @param str String to split into tokens.
   * @param delim Delimter character.
   * @param quote Quote character.
   */
  public StrTokeniser(final String str, final char delim, final char quote)
  {
    mDelim = delim;
    mIgnoreEmptyTokens = false;
    mQuote = quote;
    mStr = str;
    mTokens = null;
  }
  
  /**
   * Return the list of tokens in a list.
   * @return String[] of tokens.
   */
  public String[] getTokenList()
  {
    // Tokenising happens lazily on the first call, and later calls reuse the cached list and
    // return a fresh array copy each time.
    if (mTokens == null)
    {
      tokenise();
    }

    return mTokens.toArray(new String[mTokens.size()]);
  }
  
  /**
   * Indicate whether you wish to ignore blank tokens
   * @param ignore boolean value.
   */
  public void setIgnoreEmptyTokens(boolean ignore)
  {
    mIgnoreEmptyTokens = ignore;
  }
  
  /**
   * Split the string into tokens and store them in mTokens.
   */
  private void tokenise()
  {
    mTokens = new ArrayList<>();
    boolean inQuote = false;
    int tStart = 0, tIndex = 0;

    if (mQuote == NULLCHAR)
    {
      // make it simpler without the check for text qyote markers.
      for (; tIndex < mStr.length(); tIndex++)
      {
        char c = mStr.charAt(tIndex);
        if (c == mDelim)
        {
          addToken(mStr, tStart, tIndex);
          tStart = tIndex + 1;
        }
      }
      
      // anything left?
      if (tStart < tIndex)
      {
        addToken(mStr, tStart, tIndex);
      }
    }
    else
    {
      for (; tIndex < mStr.length(); tIndex++)
      {
        char c = mStr.charAt(tIndex);
        if (c == mQuote)
        {
          // Quote characters only toggle the state, so "a""b" re-enters quoted text and the
          // delimiter stays suppressed across both halves.
          inQuote = !inQuote;
        }
        else if (!inQuote && c == mDelim)
        {
          addToken(mStr, tStart, tIndex);
          tStart = tIndex + 1;
        }
      }
      
      // anything left?
      if (!inQuote && tStart < tIndex)
      {
        addToken(mStr, tStart, tIndex);
      }
    }
  }
  
  /**
   * Store a token in mTokens, taking into account whether it is enclosed in quotes (mQuote 
   * indicates the quote character) and stripping out the quotes.
   * @param str String - master string.
   * @param start int - start of token.
   * @param end int - end of token.
   */
  private void addToken(String str, int start, int end)
  {
    String token = str.substring(start, end);
    
    // A single quote character alone is kept as is, and only a token that both starts and ends
    // with the quote is stripped; quotes in the middle remain.
    if (mQuote != NULLCHAR && token.length() > 1)
    {
      // take into account quotes if in use
      if (token.charAt(0) == mQuote && token.charAt(token.length()-1) == mQuote)
      {
        // strip off the delimiting quotes
        token = token.substring(1, token.length()-1);
      }
    }
    
    // With ignore set, a token is still kept when it is whitespace only, because only zero-length
    // tokens are dropped.
    if (!mIgnoreEmptyTokens || token.length() > 0)
    {
      // add to token list
      mTokens.add(token);
    }
  }
}
