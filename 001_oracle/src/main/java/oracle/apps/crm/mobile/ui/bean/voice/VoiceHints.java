/*
 * Builds voice-command hint strings, either spoken (quoted, joined by ", \r\n") or displayed (each
 * wrapped in an HTML span followed by <br>), from the maps held in VoiceMetadata. The static block
 * creates one Random shared by all methods. It also copies the keys of voiceHelpTexts into
 * hintsList, which getJumpAndSearchHints and getRandomHelpTexts index by position. Those two
 * methods therefore depend on the map's key order, and on an "END_OF_JUMP_COMMANDS" key that
 * splits jump hints from search hints. The help-text methods emit a hint only when
 * VoiceUtil.checkObjectAuthorization accepts its mapped value, and only after rewriting it with
 * VoiceUtil.replaceObjectReferences.
 */
package oracle.apps.crm.mobile.ui.bean.voice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.logging.Level;

import oracle.apps.mobile.util.ADFMobileLogger;

/**
 * This class is used for randomizing voice command Help themes and generating help hints.
 * It works based on VoiceMetadata where all help hints are defined. It randomly picks
 * help hint themes from this metadata (which each theme may consist a number of hints)
 * and does some logic processing (based on object authorizations, available data, etc)
 * and generates targeted hints specific to the app and user.
 **/
public class VoiceHints
{
        // Logger for this class
        private static ADFMobileLogger logger = ADFMobileLogger.createLogger(VoiceHints.class);
        // Random number generator
        private static Random randomNumberGenerator;
        // help texts list
        private static ArrayList<String> hintsList;

        /**
         * Runs once when the class loads. If reading VoiceMetadata throws, the exception is only
         * logged, and any field not yet assigned stays null for every later call.
         */
        static
        {
                try
                {
                    randomNumberGenerator = new Random();
                    // The key order captured here is what gives each position in hintsList its
                    // meaning: jump keys come before the marker key and search keys come after it.
                    hintsList = new ArrayList<String>(VoiceMetadata.voiceHelpTexts.keySet());
                }
                catch (Exception ex)
                {
                        if (logger.isLoggable(Level.SEVERE))
                            logger.severe("Exception initializing VoiceHints class static block. " + ex.getClass().getName() + ex.getMessage());
                }
        }

  /**
   * Returns three hints joined by ", \r\n": a navigation hint, a search hint, and one general hint
   * chosen at random. With no authorization check, it reads keywords straight from
   * objectIdToKeywordsMap, so objectId must be null or a key of that map.
   */
  public static String pickHintsBasedOnObjectAndCommand(String objectId, String verb, String predicate)
  {
    ArrayList<String> hints = new ArrayList<String>();
    
    String currentObjectId = null;        
    String hint = "";
    // A verb needs at least two characters to replace the default prefix; "show" becomes "Show ",
    // while null or a one-letter verb falls back to the "Go to" prefix.
    if ((verb != null) && (verb.length() > 1))
        hint = verb.substring(0,1).toUpperCase() + verb.substring(1) + " ";
    else
        hint = "\"Go to ";
    currentObjectId = objectId;
    // With no object given, the navigation hint uses the opportunities keywords.
    if (currentObjectId == null)
        currentObjectId = "opportunities";
    // The five app-level ids use keyword 0; every other id uses keyword 1, so those ids need at
    // least two keywords in the map or get(1) throws.
    if (!Arrays.asList("analytics","appSettings","home", "app_osn", "app_oicmc").contains(currentObjectId))
      hint += VoiceMetadata.objectIdToKeywordsMap.get(currentObjectId).get(1);
    else
      hint += VoiceMetadata.objectIdToKeywordsMap.get(currentObjectId).get(0);
    hint += "\"";
    hints.add(hint);
 
    if ((verb != null) && (verb.length() > 1))
        hint = verb.substring(0,1).toUpperCase() + verb.substring(1) + " ";
    else
        hint = "\"Search for ";
    currentObjectId = objectId;
    // With no object given, the search hint is built for contacts instead of opportunities.
    if (currentObjectId == null)
        currentObjectId = "contacts";
    if (!Arrays.asList("analytics","appSettings","home", "app_osn", "app_oicmc").contains(currentObjectId))
    {
      hint += VoiceMetadata.objectIdToKeywordsMap.get(currentObjectId).get(0);
      // Appends an example search term: one for contacts, another for the three calendar-style
      // objects, and a third for all other objects.
      if ("contacts".equals(currentObjectId))
        hint += " Dan Foreman";
      else if ("appointments".equals(currentObjectId) || "callReports".equals(currentObjectId) || "tasks".equals(currentObjectId))
        hint += " Team Meeting";
      else
        hint += " Pinnacle Systems";
    }
    else
    {
      // App-level ids cannot be searched, so the search hint switches to the contacts keyword and
      // its example term.
      hint += VoiceMetadata.objectIdToKeywordsMap.get("contacts").get(0);
      hint += " Dan Foreman";
    }
    hint += "\"";
    hints.add(hint);
    
    List<String> otherObjectIds = Arrays.asList("analytics","appSettings","home", "app_osn", "app_oicmc");
    // nextInt(5) gives 0 to 4, one index per entry of otherObjectIds, so each of the five general
    // hints is equally likely.
    currentObjectId = otherObjectIds.get(randomNumberGenerator.nextInt(5));
    if (currentObjectId.equals("analytics"))
      hints.add("\"Open " + VoiceMetadata.objectIdToKeywordsMap.get("analytics").get(0) + "\"");
    else if (currentObjectId.equals("appSettings"))
        hints.add("\"Open " + VoiceMetadata.objectIdToKeywordsMap.get("appSettings").get(0) + "\"");
    else if (currentObjectId.equals("home"))
      hints.add("\"Home\"");
    else if (currentObjectId.equals("app_osn") || currentObjectId.equals("app_oicmc"))
      hints.add("\"Open " +  VoiceMetadata.objectIdToKeywordsMap.get(currentObjectId).get(0) + "\"");
    else // default is to go home
      hints.add("\"Home\"");

    // Three hints have been added by this point, so the joined string is what gets returned.
    if (hints.size() > 0)
    {
      return String.join(", \r\n", hints);
    }

    return null;
  }

  /**
   * Suggests reworded commands for a phrase that was not understood. A verb counts only as a whole
   * word: the command equals it, starts with it plus a space, or contains it surrounded by spaces.
   * So "research list" matches no verb, while "please show list" gives the "Show me" list hint.
   * Matching is case-sensitive, and each matched verb adds one hint. Null input, or no matched
   * verb, returns null.
   */
  public static String getHintForUninterpretedCommand(String voiceCommand)
  {
          if (voiceCommand != null)
          {
                  String hintText = "";
                  // This local list shadows the static hintsList field, so the positional snapshot
                  // is not touched here.
                  List<String> hintsList = new ArrayList<String>();
                  // "list" is a plain substring test, so any command containing those letters gets
                  // the list-style suggestions.
                  if (voiceCommand.contains("list"))
                  {
                          if (voiceCommand.equals("search") || voiceCommand.startsWith("search ") || voiceCommand.contains(" search "))
                                  hintsList.add("\"Search for Account List\"");
                          if (voiceCommand.equals("pull") || voiceCommand.startsWith("pull ") || voiceCommand.contains(" pull "))
                                  hintsList.add("\"Pull up Account List\"");
                          if (voiceCommand.equals("open") || voiceCommand.startsWith("open ") || voiceCommand.contains(" open "))
                                  hintsList.add("\"Open Account List\"");
                          if (voiceCommand.equals("show") || voiceCommand.startsWith("show ") || voiceCommand.contains(" show "))
                                  hintsList.add("\"Show me Account List\"");
                          if (voiceCommand.equals("take") || voiceCommand.startsWith("take ") || voiceCommand.contains(" take "))
                                  hintsList.add("\"Take me to Account List\"");
                          if (voiceCommand.equals("go") || voiceCommand.startsWith("go ") || voiceCommand.contains(" go "))
                                  hintsList.add("\"Go to Account List\"");
                          if (voiceCommand.equals("look") || voiceCommand.startsWith("look ") || voiceCommand.contains(" look "))
                                  hintsList.add("\"Look for Account List\"");
                          if (voiceCommand.equals("find") || voiceCommand.startsWith("find ") || voiceCommand.contains(" find "))
                                  hintsList.add("\"Find Account List\"");
                  }
                  else
                  {
                          if (voiceCommand.equals("search") || voiceCommand.startsWith("search ") || voiceCommand.contains(" search "))
                                  hintsList.add("\"Search for Account Pinnacle Technology\"");
                          if (voiceCommand.equals("pull") || voiceCommand.startsWith("pull ") || voiceCommand.contains(" pull "))
                                  hintsList.add("\"Pull up Account Pinnacle Technology\"");
                          if (voiceCommand.equals("open") || voiceCommand.startsWith("open ") || voiceCommand.contains(" open "))
                                  hintsList.add("\"Open Account Pinnacle Technology\"");
                          if (voiceCommand.equals("show") || voiceCommand.startsWith("show ") || voiceCommand.contains(" show "))
                                  hintsList.add("\"Show me Account Pinnacle Technology\"");
                          if (voiceCommand.equals("take") || voiceCommand.startsWith("take ") || voiceCommand.contains(" take "))
                                  hintsList.add("\"Take me to Account Pinnacle Technology\"");
                          if (voiceCommand.equals("go") || voiceCommand.startsWith("go ") || voiceCommand.contains(" go "))
                                  hintsList.add("\"Go to Account Pinnacle Technology\"");
                          if (voiceCommand.equals("look") || voiceCommand.startsWith("look ") || voiceCommand.contains(" look "))
                                  hintsList.add("\"Look for Account Pinnacle Technology\"");
                          if (voiceCommand.equals("find") || voiceCommand.startsWith("find ") || voiceCommand.contains(" find "))
                                  hintsList.add("\"Find Account Pinnacle Technology\"");
                  }
                  if (hintsList.size() > 0)
                  {
                          hintText = String.join(", \r\n", hintsList);
                          return hintText;
                  }
          }
          return null;
  }
  
  /**
   * Lists every help text the user is authorized for, in map order. Display mode emits one span
   * per hint; playback mode emits quoted hints joined by ", \r\n".
   */
  public static String getHelpTexts(boolean forPlayback)
  {
          int hintCtr = 0;
          StringBuilder helpTextBuffer = new StringBuilder();
          for (Map.Entry<String, String> entry : VoiceMetadata.voiceHelpTexts.entrySet())
          {
                  // The marker key only divides the jump section from the search section and is
                  // never shown as a hint.
                  if (!"END_OF_JUMP_COMMANDS".equals(entry.getKey()))
                  {
                          String helpText = VoiceUtil.replaceObjectReferences(entry.getKey());
                          String objectId = entry.getValue();
                          // The map value is the object id the hint refers to, and the hint is
                          // shown only if the user may access that object.
                          boolean isUserAuthorizedForObject = VoiceUtil.checkObjectAuthorization(objectId);
                          if (isUserAuthorizedForObject)
                          {
                                  if (!forPlayback)
                                          helpTextBuffer.append("<span class=\" voiceResponseText help\">" + helpText + "</span><br>");
                                  else
                                  {
                                          // hintCtr counts emitted hints only, so the separator
                                          // goes before the second and later hints and never in
                                          // front of the first.
                                          if (hintCtr > 0)
                                                  helpTextBuffer.append(", \r\n");
                                          helpTextBuffer.append("\"" + helpText + "\"");
                                  }
                                  hintCtr++;
                          }
                  }
          }
          
          return helpTextBuffer.toString();
  }

  /**
   * Produces at most one jump hint, taken from keys before the marker, and one search hint, taken
   * from keys after it.
   */
  public static String getJumpAndSearchHints()
  {
          // The marker's index equals the number of jump keys. If the marker is absent, indexOf
          // gives -1 and nextInt(-2) throws IllegalArgumentException; fewer than two jump keys
          // makes nextInt(0) throw too.
          int jumpCommandsCount = hintsList.indexOf("END_OF_JUMP_COMMANDS");
          // For a marker at index 10 this draws 0 to 8 as the first jump position to try.
          int randomIndex = randomNumberGenerator.nextInt(jumpCommandsCount - 1);
          boolean isJumpHintGenerated = false;
          StringBuilder helpTextBuffer = new StringBuilder();
          String rawHintText = VoiceMetadata.voiceHelpTexts.get(hintsList.get(randomIndex));
          boolean isUserAuthorizedForObject = VoiceUtil.checkObjectAuthorization(rawHintText);
          int count = 1;
          if (isUserAuthorizedForObject)
          {
                  String helpText = VoiceUtil.replaceObjectReferences(hintsList.get(randomIndex));
                  helpTextBuffer.append("\"" + helpText + "\"");
                  // The separator follows only a written jump hint, so when no jump hint is found
                  // the output starts directly with the search hint.
                  helpTextBuffer.append(", \r\n");
          }
          else
          {
                  // If the first pick is not authorized, later positions are tried one after
                  // another, up to jumpCommandsCount - 1 more attempts. If none passes, no jump
                  // hint is written.
                  while (!isJumpHintGenerated && (count < jumpCommandsCount))
                  {
                          if (randomIndex == jumpCommandsCount)
                          randomIndex = 0;
                          count++;
                          randomIndex++; // increment to NEXT command w.r.t. previously checked
                          if (randomIndex < hintsList.size())
                          {
                                  rawHintText = VoiceMetadata.voiceHelpTexts.get(hintsList.get(randomIndex));
                                  isUserAuthorizedForObject = VoiceUtil.checkObjectAuthorization(rawHintText);
                                  if (isUserAuthorizedForObject)
                                  {
                                          String helpText = VoiceUtil.replaceObjectReferences(hintsList.get(randomIndex));
                                          helpTextBuffer.append("\"" + helpText + "\"");
                                          helpTextBuffer.append(", \r\n");
                                          isJumpHintGenerated = true;
                                  }
                          }
                  }
          }
          
          // Number of keys after the marker: with 25 keys and the marker at index 10, this is 25 -
          // 11 = 14.
          int searchCommandsCount = (hintsList.size()) - (jumpCommandsCount + 1);
          // With 14 search keys, nextInt(10) gives offsets 0 to 9, so the first pick never lands
          // on the last four. There must be more than four search keys or nextInt throws.
          randomIndex = randomNumberGenerator.nextInt(searchCommandsCount - 4);
          // Offsets are relative to the first key after the marker, so jumpCommandsCount + 1 +
          // offset stays inside the search section.
          rawHintText = VoiceMetadata.voiceHelpTexts.get(hintsList.get(jumpCommandsCount + 1 + randomIndex));
          isUserAuthorizedForObject = VoiceUtil.checkObjectAuthorization(rawHintText);
          boolean isSearchHintGenerated = false;
          count = 1;
          if (isUserAuthorizedForObject)
          {
                  String helpText = VoiceUtil.replaceObjectReferences(hintsList.get(jumpCommandsCount + 1 + randomIndex));
                  helpTextBuffer.append("\"" + helpText + "\"");
          }
          else
          {
                  while (!isSearchHintGenerated && (count < searchCommandsCount))
                  {
                          count++;
                          randomIndex++;
                          // The offset wraps to 0 at searchCommandsCount, which keeps the probe
                          // inside the search section for up to searchCommandsCount - 1 further
                          // tries.
                          if (randomIndex == searchCommandsCount)
                              randomIndex = 0;
                          int index = jumpCommandsCount + 1 + randomIndex;
                          {
                                  rawHintText = VoiceMetadata.voiceHelpTexts.get(hintsList.get(index));
                                  isUserAuthorizedForObject = VoiceUtil.checkObjectAuthorization(rawHintText);
                                  if (isUserAuthorizedForObject)
                                  {
                                          String helpText = VoiceUtil.replaceObjectReferences(hintsList.get(jumpCommandsCount + 1 + randomIndex));
                                          helpTextBuffer.append("\"" + helpText + "\"");
                                          isSearchHintGenerated = true;
                                  }
                          }
                  }
          }
          
          return helpTextBuffer.toString();
  }
  
  /**
   * Returns up to helpTextCount authorized hints, read in map order from a random starting
   * position and wrapping past the end.
   */
  public static String getRandomHelpTexts(int helpTextCount, boolean forPlayback)
  {
          int seededHelpTextCount = VoiceMetadata.voiceHelpTexts.size();
          // Limiting the request to the total key count keeps it from exceeding what the map can
          // supply.
          if (helpTextCount > seededHelpTextCount)
              helpTextCount = seededHelpTextCount;
          // The start is drawn from 0 to size - 2. For example, with 20 keys, a start of 17 checks
          // 17, 18 and 19, then wraps to 0.
          int randomBeginIndex = randomNumberGenerator.nextInt(seededHelpTextCount - 1);
          int i = randomBeginIndex;
          int count = 0;
          boolean wrapAround = false;
          StringBuilder helpTextBuffer = new StringBuilder();
          // The walk stops once enough hints are gathered, or once it has wrapped and come back to
          // the starting index, so each position is checked at most once per call.
          while (count < helpTextCount && !(wrapAround && (i >= randomBeginIndex)))
          {
                  String rawHintText = VoiceMetadata.voiceHelpTexts.get(hintsList.get(i));
                  // Entries whose mapped value equals the marker string are skipped without
                  // counting toward the total.
                  if ("END_OF_JUMP_COMMANDS".equals(rawHintText))
                  {
                          i++;
                          continue;
                  }
                  
                  boolean isUserAuthorizedForObject = VoiceUtil.checkObjectAuthorization(rawHintText);
                  String helpText = VoiceUtil.replaceObjectReferences(hintsList.get(i));
                  if (isUserAuthorizedForObject)
                  {
                          count++;
                          if (!forPlayback)
                                  helpTextBuffer.append("<span class=\" voiceResponseText help\">" + helpText + "</span><br>");
                          else
                          {
                                  helpTextBuffer.append("\"" + helpText + "\"");
                                  // In playback mode a separator is added only while more hints
                                  // are still wanted, so a full result has no trailing separator.
                                  if (count < helpTextCount)
                                          helpTextBuffer.append(", \r\n");
                          }
                  }
                  i++;
                  // Passing the last index resets i to 0 and sets wrapAround, which arms the stop
                  // condition at the starting index.
                  if (i > seededHelpTextCount - 1)
                  {
                          i = 0;
                          wrapAround = true;
                  }
          }
          return helpTextBuffer.toString();
  }
  
  /**
   * Builds an anchor whose onclick routes to the target feature id and whose label shows the
   * playback text, both inserted as given.
   */
  public static String getMarkupForLink(VoiceData vData)
  {
    String featureId = vData.getTargetFeatureId();
    // The id is "cl" followed by a number from 1000 to 10999 drawn at random, so two links in one
    // response can receive the same id.
    String randomIdForLink = "cl" + (1000 + randomNumberGenerator.nextInt(10000));

    return "<a role=\"link\" href=\"#\" id=\"" + randomIdForLink + "\" style=\"color: rgb(44, 151, 255);\ntext-decoration: underline;\" class=\"amx-node amx-commandLink\" onclick=\"routeToFeature('" + featureId + 
       "')\"><label role=\"presentation\" aria-hidden=\"true\">" + vData.getPlayBackText() + "</label></a>";
  }

  /**
   * Picks one joke uniformly at random; an empty jokes list makes nextInt(0) throw
   * IllegalArgumentException.
   */
  public static String getJoke()
  {
    int index = randomNumberGenerator.nextInt(VoiceMetadata.jokes.size());
    return VoiceMetadata.jokes.get(index);
  }
  
}
