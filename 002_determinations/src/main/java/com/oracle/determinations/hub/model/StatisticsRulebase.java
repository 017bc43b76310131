package com.oracle.determinations.hub.model;

import com.oracle.determinations.engine.FilesContainer;
import com.oracle.determinations.engine.FilesContainerWithZip;
import com.oracle.determinations.util.xml.XMLWalker;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * This class holds only the rulebase data that statistics need: the name and, when available, the
 * screen templates in file order.
 */
public class StatisticsRulebase {

  /** The logger for this class. */
  private static final Logger LOGGER = Logger.getLogger(StatisticsRulebase.class);

  /** The path of the rulebase.exs file within an archive.  */
  private static final String SCREENS_FILE_NAME = "rulebase.exs";


  /*****************************************************************************
   * Construction                                                              *
   *****************************************************************************/

  /** The name of the rulebase, stored for convenience. */
  private final String name;

  /** The info for the screen templates contained in the archive. */
  private final List<SessionScreenTemplate> screenTemplates;

  /**
   * Creates an instance of this type.
   *
   * @param name The name of the rulebase for this statistics data.
   * @param screenTemplates All the screen templates contained in the rulebase, or null
   * if unavailable.
   */
  private StatisticsRulebase(final String name, final List<SessionScreenTemplate> screenTemplates) {

    this.name = name;
    this.screenTemplates = screenTemplates;
  }

  /**
   * @return The name of the rulebase for this statistics data.
   */
  public String getName() {
    return name;
  }

  /**
   * @return All the screen templates contained in the rulebase, or null if unavailable.
   */
  public List<SessionScreenTemplate> getScreenTemplates() {
    return screenTemplates;
  }

  //--- Methods --------------------------------------------------------------

  /**
   * Parses the given rulebase data for statistics information.
   *
   * @param name The name of the rulebase.
   * @param rulebaseData The data to parse.
   *
   * @return The rulebase containing the data required for statistics.
   */
  public static final StatisticsRulebase parse(final String name, final byte[] rulebaseData) {
    LOGGER.debug("Parsing rulebase data for statistics information");

    // The templates stay null, not empty, when the archive has no rulebase.exs, so callers can
    // tell an absent screen file from a file with no screens.
    List<SessionScreenTemplate> screenTemplates = null;

    final FilesContainer container = new FilesContainerWithZip(rulebaseData);
    if (container.hasFile(SCREENS_FILE_NAME)) {
      screenTemplates = parseScreenTemplates(container);
    }

    return new StatisticsRulebase(name, screenTemplates);
  }

  /**
   * Parses the screen templates within the given files container.
   *
   * @param container The container with the screen templates to parse.
   *
   * @return The screen templates.
   */
  private static final List<SessionScreenTemplate> parseScreenTemplates(final FilesContainer container) {
    LOGGER.debug("Parsing screen templates for statistics information");

    final List<SessionScreenTemplate> result = new ArrayList<SessionScreenTemplate>();
    InputStream is = null;
    XMLWalker xw = null;
    try {
      is = container.getFileStream(SCREENS_FILE_NAME);
      xw = new XMLWalker(is);
      xw.enterRequiredElement("interactive-components");
      xw.enterRequiredElement("screen-set");
      // Each screen's position in the file becomes its index, so the first screen is 0 and the
      // third is 2.
      while (xw.enterElement("screen")) {
        final String id = xw.getAttribute("id");
        final String title = xw.getAttribute("title");
        final String action = xw.getAttribute("action");

        final SessionScreenTemplate screenTemplate =
            new SessionScreenTemplate(id, title, SessionScreenActionType.fromString(action), result.size());
        result.add(screenTemplate);

        // The rest of the screen element is skipped before leaving it, so the walker moves to the
        // next sibling screen.
        xw.skip();
        xw.leaveElement();
      }

    } finally {
      // Closing the walker is relied on to release the stream as well. If the XMLWalker
      // constructor fails, the stream itself is not closed here.
      if (xw != null) {
        xw.close();
      }
    }

    return result;
  }

}
