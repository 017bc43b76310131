package com.oracle.determinations.util.templating;

import com.oracle.determinations.util.text.StringUtils;

import java.util.Locale;

/**
 * Class used to store and track the state of the template reader
 * 
 */
class TemplateReaderState
{
  /**
   * The template text being scanned; it is never changed after construction, so mLength stays
   * valid for the life of the state.
   */
  private String  mContent;
  private int     mIndex;
  private int     mLength;
  // ---------------------------------------------------------------------------
  TemplateReaderState(String content)
  {
    mContent = content;
    mIndex   = 0;
    // The length is cached once, so a null content fails here rather than on the first scan.
    mLength  = mContent.length();
    }

  // ---------------------------------------------------------------------------
  /**
   * Determine if current state is pointing to a character.
   * @return Returns true if current state is pointing to a character.
   */
  @SuppressWarnings("unused")
  Boolean                        atChar(char c)
  {
    return (mIndex < mLength) && (mContent.charAt(mIndex) == c);
    }

  // ---------------------------------------------------------------------------
  /**
   * Determine if current state is pointing to a directive.
   * NOTE: atChar is suggested for use instead.
   * @return Returns true if current state is pointing to a directive.
   */
  @SuppressWarnings("unused")
  Boolean                        atDirective()
  {
    // This needs at least three characters after the hash, so a hash near the end of the template
    // never counts as a directive.
    return ((mIndex + 3 < mLength) && (mContent.charAt(mIndex) == '#'));
    }

  // ---------------------------------------------------------------------------
  /**
   * Get current character state is pointing to.
   * @return Returns character.
   */
  char                           current()
    {
    return (mContent.charAt(mIndex));
    }

  // ---------------------------------------------------------------------------
  /**
   * Determine if current state is at end of template.
   * @return Returns true if the end of the template is reached.
   */
  Boolean                        EOS()
  {
    // A negative index also counts as end of stream, because skip takes any signed length and can
    // move the index before the start.
    return ((mIndex < 0) || (mIndex >= mLength));
    }

  // ---------------------------------------------------------------------------
  /**
   * Get current index of the state.
   * @return Returns index.
   */
  int                            getIndex()
    {
    return (mIndex);
    }

  // ---------------------------------------------------------------------------
  /**
   * Get index of instance of given string within the template.
   * This starts finding occurrences from the current index.
   * @param str String to find.
   * @return Returns int.
   */
  int                            indexOf(String str)
    {
    // This returns -1 when the string does not occur at or after the current index; callers must
    // check for that before using the result as a position.
    return (mContent.indexOf(str, mIndex));
    }

  // ---------------------------------------------------------------------------
  /**
   * Determine if token starting at current index is a valid directive type.
   * @return Returns true if directive is valid.
   */
  private Boolean                isValidDirective(int index)
    {
    TemplateDirectiveType directiveType = TemplateDirectiveType.INVALID;

    // The bounds check comes after charAt, so the index passed in must already be inside the
    // content or charAt throws.
    if ((mContent.charAt(index) == '#') &&
        (index + 3 < mLength))
      {
      // The pre-increment steps past the hash, so the directive name starts at the first letter;
      // for "#foreach(" the name read is "FOREACH".
      int    start          = ++index;
      String directiveName;

      // Find end of word
      while ((index < mContent.length()) &&
             (Character.isLetter(mContent.charAt(index))))
        index++;

      // The scan stops at the first non-letter, so "#if(" yields "IF" and "#1" yields an empty
      // name, which leaves the type INVALID.
      directiveName = mContent.substring(start, index).toUpperCase(Locale.ROOT);

      // If a string was found, match it with a known directive type
      if (!StringUtils.isEmpty(directiveName))
        directiveType = TemplateDirectiveType.fromString(directiveName);
    }
  
    
    return (directiveType != TemplateDirectiveType.INVALID);
    }

  // ---------------------------------------------------------------------------
  /**
   * Get current character state is pointing to and move current state to next character in template.
   * @return Returns character before adding.
   */
  char                           nextChar()
  {
    // The index advances past the returned character, so repeated calls walk the content; at end
    // of stream charAt throws.
    return (mContent.charAt(mIndex++));
    }

  // ---------------------------------------------------------------------------
  /**
   * Skip by a the next character.
   * @return Returns index.
   */
  int                            skip()
    {
    return (skip(1));
    }

  // ---------------------------------------------------------------------------
  /**
   * Skip using given length.
   * @return Returns index.
   */
  int                            skip(int length)
    {
    // No bounds check is made here; EOS catches an index that has run past either end.
    mIndex += length;
    return (mIndex);
    }

  // ---------------------------------------------------------------------------
  /**
   * Skip single line comments from the current state index up to the next hash
   * that does not start a comment.
   * @return Returns new index.
   */
  int                            skipBoringStuff()
  {
    boolean commentLine;
    int     newLine;

    while (mIndex < mLength)
    {
      // Look for possible comment start
      int nextHash = mContent.indexOf('#', mIndex);

      if (nextHash < 0)
      {
        // Not a comment
        mIndex = mContent.length();
        break;
      }
      else
      {
        // The index lands on the hash, so a hash that does not start a comment is left as the
        // current character for the caller.
        mIndex = nextHash;

        // Check if a comment start
        commentLine = (mIndex + 1 < mLength) && (mContent.charAt(mIndex + 1) == '#');

        if (commentLine)
        {
          // Single line comment ends at new line
          newLine = mContent.indexOf('\n', mIndex);

          // When the comment has no newline after it, indexOf gives -1, the index stays on the
          // hash, and the increment below moves it only one character; the loop then sees the
          // second hash as a single one and stops there.
          if (newLine > mIndex) 
            mIndex = newLine;

          // Point to character following new line
          mIndex++;
        }
        else
          // Not a comment
          break;
      }

    }  /* while () */

    return (mIndex);
  }

  // ---------------------------------------------------------------------------
  /**
   * Skip text and VTL comments up to the next valid directive.
   * @return Returns new index.
   */
  int                            skipBoringStuff2()
    {
    // The hash count resets on any other character, so only two adjacent hashes start a comment;
    // "# #" does not.
    int     hashCount       = 0;
    boolean commentLine     = false;

    // Loop through the string while text to skip is found
    while (mIndex < mLength)
      {
      // Get current character
      char c = mContent.charAt(mIndex);

      // If character is hash, increment hash count
      hashCount = (c == '#') ? (hashCount + 1) : 0;

      // If not already looking at a comment line
      if (!commentLine)
        {
        // If comment start found, set flag and continue reading comment
        if (hashCount == 2)
          commentLine = true;
        // Else if a valid directive is found, then stop skipping
        else if ((c == '#') && (isValidDirective(mIndex)))
          break;
        }
      // Else if at end of line, reset flag
      else if (c == '\n')
        commentLine = false;

      // Go to next character
      mIndex++;
      }

    // Return new index
    return (mIndex);
    }

  // ---------------------------------------------------------------------------
  /**
   * Jump immediately after the end of the word from the current state index.
   * @return Returns the index of the first non-letter found.
   */
  int                            skipText()
    {
    // Loop to go past characters in a string that are letters
    while ((mIndex < mLength) && (Character.isLetter(mContent.charAt(mIndex))))
      mIndex++;

    return (mIndex);
    }

  // ---------------------------------------------------------------------------
  /**
   * Jump immediately after the closing parenthesis token from the current state index.
   * @return Returns the index following the closing parenthesis.
   */
  int                            skipToClosingParenthesis()
    {
    // The index is expected to sit just after the opening parenthesis, so a depth of zero means
    // the next unmatched ')' closes it. For "a(b)c)" the loop stops past the final ')', returning
    // 6.
    int nestCount = 0;
    
    // Loop until the last character is reached
    while (mIndex < mLength)
      {
      // Get next character
      char c = nextChar();

      if (c == '(')
        nestCount++;
      else if (c == ')')
        if (nestCount == 0)
          break;
        else
          nestCount--;
    }

    // With no closing parenthesis the loop runs to the end and the end index is returned.
    return (mIndex);
    }

  // ---------------------------------------------------------------------------
  /**
   * Skip whitespace from the current state index, and back to just after the last newline encountered.
   * @return Returns the new index.
   */
  int                            skipTrailingWhitespace()
  {
    // This records the position just after the last newline; it starts at the current index, so
    // whitespace with no newline moves nothing.
    int lastNewline = mIndex;

    while ((mIndex < mLength))
    {
      // Get next character
      char c = nextChar();

      // If not whitespace, stop
      if (!Character.isWhitespace(c))
      {
        // The scan returns to just after the last newline, so spaces that indent the next line are
        // kept. For "  \n  x" from index 0, the result is 3.
        mIndex = lastNewline;
        break;
      }
      else if (c == '\n')
        lastNewline = mIndex;
    }

    // When the rest of the content is all whitespace, the loop ends at the length and the index is
    // not rolled back.
    return (mIndex);
  }

  // ---------------------------------------------------------------------------
  /**
   * Skip to the end of a whitespace string from the current index and past
   * all newlines found.
   * @return Returns the index of the first non-whitespace found.
   */
  int                            skipWhiteSpace()
    {
    // Loop to go past characters in a string that are whitespace
    while ((mIndex < mLength) &&
            (Character.isWhitespace(mContent.charAt(mIndex))))
          mIndex++;

    return (mIndex);
    }

  // ---------------------------------------------------------------------------
  /**
   * Return substring between given start and end index.
   * @return Returns substring.
   */
  String                          substring(int start, int end)
    {
    return (mContent.substring(start, end));
    }

  }
