/*
 * An exception, and also a web interview error, reporting that a document could not be generated.
 * It keeps the document id and its own message text, and optionally a cause. getMessage returns
 * the stored text, not the superclass message, so the text given to the constructor is what
 * callers see.
 */
package com.oracle.determinations.interview.web.common.exceptions.error;

import com.oracle.determinations.interview.engine.screens.InterviewControl;
import com.oracle.determinations.interview.web.v2_0.exceptions.WebInterviewException;

import java.io.Serializable;

public class DocumentGenerationError
    extends WebInterviewException implements WebInterviewError, Serializable {

  private static final long serialVersionUID = 4261885495482830230L;

  private final String documentId;

  private final String errorMessage;

  /**
   * No cause is involved; the superclass is built with its no-arg constructor, and the message is
   * supplied only through the override below.
   */
  public DocumentGenerationError(final String docId, final String errorMsg) {
    this.documentId = docId;
    this.errorMessage = errorMsg;
  }

  /**
   * Constructor that accepts an existing {@link Throwable}
   */
  public DocumentGenerationError(final String docId,
      final String errorMsg, final Throwable t) {
    // Passes only the cause upward; the errorMsg text is kept separately and returned by
    // getMessage.
    super(t);

    this.documentId = docId;
    this.errorMessage = errorMsg;
  }

  public String getDocumentId() {
    return this.documentId;
  }

  @Override
  public String getMessage() {
    return this.errorMessage;
  }

  @Override
  public boolean isRelated(final InterviewControl ctrl) {
    // A document error is not tied to any screen control.
    return false;
  }
}
