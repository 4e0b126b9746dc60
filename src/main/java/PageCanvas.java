/*
 * Renders one page from FileBrowser.database onto off-screen images, turning marked-up text into
 * highlighted, selectable links, and handles the keys and commands that move between links,
 * between screens of the same page and between linked pages. Each paint rebuilds the links array
 * and visibleEnd. keyPressed then uses visibleEnd to record the next screen's start in
 * lineStarts[depth], and uses links[selectedIndex] to decide whether FIRE dials, plays media
 * through the browser, shows an enlarged picture or opens another page. Page jumps push a page
 * index and a depth onto browser.history, and the previous command pops them in reverse order. A
 * background thread scrolls the advertising link in the header, and a thread started by
 * startPlayback hands media targets to browser.loadFile.
 */
import java.io.InputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Canvas that is also its own command listener, player listener and playback Runnable; many fields
 * are package-private mutable state shared between paint, the key handler and the two worker
 * threads.
 */
public final class PageCanvas extends Canvas
  implements CommandListener, PlayerListener, Runnable {


  /**
   * mainGraphics draws into the off-screen page image. overflowGraphics is set by paint only when
   * the logical page is wider than it is tall, and then receives the part of each line beyond x =
   * canvasHeight.
   */
  Graphics mainGraphics, overflowGraphics;
  /** Texte de la page. */
  private String text;
  /** Liens de la page. */
  private String[] links = new String[100];
  /** Début de chaque écran de la page. */
  int[] lineStarts = new int[100];
  /** Modes d'écran. */
  int animating = 0,
    rotated = 0,
    showingImage = 0,
    fullScreen = 1,
    /** Position active parmi les liens. */
    selectedIndex = 0,
    /** Profondeur d'écran. */
    depth = 1,
    /** Dernier caractère (du texte) affiché. */
    visibleEnd,
    imageHeight, imageWidth,
    tokenLength, upperCount, tokenStart, digitCount,
    /** Position du texte (variables d'écriture). */
    cursorX, cursorY, lineEndX, lineHeight,
    linkCount, bannerIndex, pubIndex = -1,
    /** Décalage du défilement du lien publicitaire. */
    marqueeOffset = 0,
    marqueeX, marqueeY,
    /** Matrice de transformation. */
    transform = 0,
    paintCount, hasScreenAbove;
  /**
   * canvasWidth and canvasHeight are re-read on each paint and swapped when rotated is 1, so they
   * describe the logical page rather than the device; lastLinkIndex is linkCount - 1 from the last
   * paint.
   */
  private int canvasWidth,
    canvasHeight,
    lastLinkIndex,
    leftMargin = 1,
    /** Index de la page. */
    pageIndex;
  /** Lien et fichier resource. */
  String link;
  /**
   * linkText is the target of the bracket link being parsed. linkUrl keeps the part handed to
   * loadFile: from the last '/' onward, or the whole text for http targets, and it is taken only
   * when that link is the selected one. imagePath names the file that FIRE opens on an image link.
   */
  private String linkText,
    linkUrl, imagePath;
  /** Images. */
  private Image image, miniImage, icon;
  /**
   * Thread started by startPlayback; closePlayer joins it after stopping a started player, unless
   * closePlayer runs on that same thread.
   */
  private Thread playerThread;
  /** Commandes. */
  private Command backCommand = new Command("Back", Command.BACK, 1),
    previousCommand = new Command("previous", Command.ITEM, 1),
    mainCommand = new Command("main", Command.BACK, 2);
  /**
   * plainFont is for body text, linkFont underlines words that name a page, and smallFont (italic)
   * marks other links such as telephone numbers and bracket targets that match no page.
   */
  private Font plainFont, linkFont, smallFont;
  private FileBrowser browser;
  /**
   * Character copy of text made on each paint; scanToken and the body loop index it directly.
   */
  private char[] chars;
  /** Marge de défilement. */
  private int scrollY = 0;
  /**
   * Measures the bracket token starting at pStartIndex. It stops at '|', ']', '[', '\\' or the end
   * of text and returns the character it stopped on, so the caller can tell a labelled link
   * (returns '|') from a plain one. tokenStart and tokenLength describe the token afterwards, and
   * upperCount and digitCount are cleared. pStartIndex must be below the buffer length, because
   * the first character is read before the bound is checked. At the end of text the last character
   * is returned.
   */
  private char scanToken(char[] aCharBuffer, int pStartIndex) {
    tokenStart = pStartIndex;
    tokenLength = 0;
    char lCh = aCharBuffer[pStartIndex];
    upperCount = 0;
    digitCount = 0;
    // The bound uses text.length(), so aCharBuffer is expected to be chars of the current text.
    while ((lCh != '|') && (lCh != ']') && (lCh != '[') && (lCh != '\\') && (pStartIndex < text.length())){
      tokenLength += 1;
      pStartIndex += 1;
      if (pStartIndex < text.length()){
        lCh = aCharBuffer[pStartIndex];
      }
    }
    return lCh;
  }
  /** Dessine un caractère ; la partie qui dépasse va dans l'image de débordement. */
  private void drawCharAt(char pChar, int x, int y, int anchor) {
    if ((x + mainGraphics.getFont().charWidth(pChar) > canvasHeight)&&(x <= canvasHeight)&&(overflowGraphics!=null)){
      overflowGraphics.setFont(mainGraphics.getFont());
      overflowGraphics.setColor(mainGraphics.getColor());
      overflowGraphics.drawChar(pChar, x - canvasHeight, y, anchor);
      mainGraphics.drawChar(pChar, x, y, anchor);
      System.out.println("j>240");
    } else if (x + mainGraphics.getFont().charWidth(pChar) <= canvasHeight) {
      mainGraphics.drawChar(pChar, x, y, anchor);
    } else if (overflowGraphics != null) {
      overflowGraphics.setFont(mainGraphics.getFont());
      overflowGraphics.setColor(mainGraphics.getColor());
      overflowGraphics.drawChar(pChar, x - canvasHeight, y, anchor);
    }
  }
  /** @param pBrowser Records browser object. */
  public PageCanvas(FileBrowser pBrowser) {
    plainFont = Font.getFont(Font.FACE_SYSTEM,
                 Font.STYLE_PLAIN, Font.SIZE_SMALL);
    linkFont = Font.getFont(Font.FACE_SYSTEM,
                 Font.STYLE_UNDERLINED, Font.SIZE_SMALL);
    smallFont = Font.getFont(Font.FACE_SYSTEM,
                 Font.STYLE_ITALIC, Font.SIZE_SMALL);
    paintCount = 0;
    hasScreenAbove = 0;
    System.out.println("debut ball");
    browser = pBrowser;
    lineStarts[depth] = 0;
    canvasWidth = getWidth();
    canvasHeight = getHeight();
    // Remove the previous command if we are at the top level.
    if (browser.level == 1) {
      removeCommand(previousCommand);
     }
        if(browser.level>1){
          addCommand(previousCommand);
    }
        addCommand(backCommand);
        addCommand(mainCommand);
        setCommandListener(this);
    }
    /** Dessine la page courante. */
  protected final void paint(Graphics aGraphicsRef) {
    int lTextColor = 100;

    System.gc();
    // fullScreen 0 means full-screen mode; the mode is applied again on each paint, so a toggle
    // from key 9 takes effect at the next repaint.
    if (fullScreen == 0){
      setFullScreenMode(true);
    }else{
      setFullScreenMode(false);
    }
    canvasWidth = getWidth();
    canvasHeight = getHeight();
    boolean lIsPage;
    // Bas de la dernière image mesurée, conservé d'une image à l'autre.
    int lImageBottom = 0;
    paintCount++;
    setCommandListener(null);
    // While an enlarged picture is shown, only icon is drawn, anchored bottom-left, and no text is
    // laid out.
    if (showingImage == 1) {
      aGraphicsRef.drawImage(icon, 0, getHeight(), Graphics.LEFT | Graphics.BOTTOM);
    } else {
      // The rotated layout is built with swapped dimensions and later turned by TRANS_ROT90, so
      // here canvasWidth becomes the device height.
      if(rotated==1){
        int lTmp=canvasWidth;
        canvasWidth=canvasHeight;
        canvasHeight=lTmp;
        transform = Sprite.TRANS_ROT90;
      }else{
        transform = 0;
      }
      // Graphics from the previous paint are released before new screen-sized images are
      // allocated.
      mainGraphics=null;
      overflowGraphics=null;
      System.gc();
      Image lOverflowImage = null;
      Image lMainImage = null;

      // A page wider than tall is split at x = canvasHeight into a square main image and an
      // overflow strip. Example: a 240x320 device in rotated mode gives canvasWidth 320 and
      // canvasHeight 240, a 240x240 main image and an 80x240 overflow image.
      if (canvasWidth > canvasHeight) {
        lMainImage = Image.createImage(canvasHeight, canvasHeight);
        lOverflowImage = Image.createImage(canvasWidth - canvasHeight, canvasHeight);
        overflowGraphics = lOverflowImage.getGraphics();
      } else {
        lMainImage = Image.createImage(canvasWidth, canvasHeight);
      }
      mainGraphics = lMainImage.getGraphics();

      // startColor and headerColor are parsed as decimal integers; any other form throws
      // NumberFormatException.
      mainGraphics.setColor(Integer.parseInt(browser.startColor));
      mainGraphics.setFont(plainFont);
      image=null;

      // Page content is fetched again on every paint, using the pageIndex set by setPage.
      text = FileBrowser.database.getText(pageIndex);
      String lTitleText = FileBrowser.database.getTitle(pageIndex);
      String lDateText = FileBrowser.database.getDate(pageIndex);
      String lExtraText = FileBrowser.database.getLinks(pageIndex);
      // Links are renumbered from 0 on each paint, so selectedIndex refers to the order in which
      // links are met on this screen, with the header link first.
      linkCount = 0;

      upperCount = 0;
      tokenLength = 0;
      digitCount = 0;
      chars = text.toCharArray();
      char lCh=' ';
      char lLastCh=lCh;
      cursorX = 0;

      cursorY = 0;
      lineEndX = 0;
      // lineHeight comes from plainFont and is used as the line step for every font on the page.
      lineHeight = mainGraphics.getFont().getHeight();
      // The extra text may carry a 'pub' entry, whose bracketed value becomes the header link.
      // Only when 'pub' is present is it also checked for a 'ban' entry naming a banner icon. A
      // value is the text between the first '[' and ']' after its keyword, and a missing ']' makes
      // substring throw.
      pubIndex = lExtraText.indexOf("pub");
      bannerIndex = -1;
      if (pubIndex != -1){
        link = lExtraText.substring(
               lExtraText.indexOf("[",pubIndex) + 1,
               lExtraText.indexOf("]",pubIndex));
        // The pub target becomes a selectable link when it names a page or is a tel:, http, amr or
        // mp3 target.
        boolean lPubIsPage = FileBrowser.database.findPage(link) != 0;
        if(lPubIsPage == true){
          links[linkCount] = link;
          linkCount += 1;
        }
        if ((link.startsWith("tel:"))||(link.startsWith("http"))||(link.endsWith("amr"))||(link.endsWith("mp3"))){
          links[linkCount] = link;
          linkCount += 1;
        }
        bannerIndex = lExtraText.indexOf("ban");
        if (bannerIndex != -1){
          loadIcon(lExtraText.substring(
                   lExtraText.indexOf("[",bannerIndex) + 1,
                   lExtraText.indexOf("]",bannerIndex)));
          // The banner is scaled to the full width and two lines high, and two lines are reserved
          // for it whether or not it loaded.
          if (icon != null)
            mainGraphics.drawImage(scaleImage(icon, canvasWidth, 2 * (lineHeight - 1)), 0, 2*(lineHeight - 1), Graphics.LEFT | Graphics.BOTTOM);
          cursorY += 2 * lineHeight;
        }
      }
      // Reorders an eight-character date field into characters 6-7, then 4-5, then 0-3, joined by
      // '/'; ABCDEFGH becomes GH/EF/ABCD. A shorter field throws StringIndexOutOfBoundsException.
      lDateText = lDateText.substring(6, 8) + "/" + lDateText.substring(4, 6) + "/" + lDateText.substring(0, 4);
      tokenStart = 0;
      // The header is drawn only when fullScreen is not 0 and there is no banner. It takes two
      // lines: the title, then either the scrolling pub link or the modify date.
      if (this.fullScreen != 0){
        if (bannerIndex == -1){
          mainGraphics.setColor(Integer.parseInt(browser.headerColor));
          mainGraphics.fillRoundRect(0, 0, canvasWidth, 2 * (lineHeight - 1), 7, 7);
          mainGraphics.setColor(0xffffff);
          mainGraphics.drawString(
            "article: " + lTitleText, leftMargin + 3, cursorY + lineHeight,
              Graphics.LEFT | Graphics.BOTTOM);
          cursorY += lineHeight;
          marqueeX = leftMargin;
          marqueeY = cursorY + lineHeight;
          if ((pubIndex != -1)&&(bannerIndex == -1)){
            marqueeX = leftMargin + 3;
            marqueeY = cursorY + lineHeight;
            // The marquee shows the link from marqueeOffset to its end, so each thread step drops
            // one more leading character until the offset wraps back to 0.
            if ((animating == 1) && (mainGraphics != null)) {
              mainGraphics.drawString(
                link.substring(marqueeOffset, link.length()), marqueeX, marqueeY,
                  Graphics.LEFT | Graphics.BOTTOM);
            }
          }else if(bannerIndex == -1){
            mainGraphics.drawString("modify: " + lDateText, leftMargin + 3, cursorY + lineHeight, Graphics.LEFT | Graphics.BOTTOM);
          }
          cursorY += lineHeight;
        }
      }
      mainGraphics.setColor(lTextColor);
      // animating stops a second marquee thread from being started; the thread clears the flag
      // when it ends, so a later paint can start a new one.
      if (animating == 0) {
        animating = 1;
        // Fait défiler le lien publicitaire dans l'en-tête.
        (new Thread() {
          public final void run() {

            // The thread ends as soon as there is no pub link, a banner is present or fullScreen
            // leaves 1. It re-reads these fields at each 200 ms step.
            while (pubIndex != -1 && fullScreen==1 && bannerIndex == -1) {
              marqueeOffset ++;
              // Keeps the substring start inside the link: for a 10-character link the offset runs
              // 1 to 9 and then back to 0.
              if (marqueeOffset >= link.length()) {
                marqueeOffset = 0;
              }
              try {
                sleep(200);
              }catch(Exception r){
                System.out.println("pb thread");
              }
              // Only the header band is repainted. In the rotated layout that band lies along the
              // right edge of the device, so the clip is given in device coordinates there.
              if(rotated==0) {
                repaint(0,0, canvasWidth, 2 * (lineHeight - 1));
              } else {
                repaint(canvasHeight-2 * (lineHeight - 1),0, canvasHeight, canvasWidth);
              }
            }
            animating = 0;
          }

        }).start();

      }
//****************************CORPS*****************************
      int i = 0;
      int lStartIndex = 0;
      // Screens after the first resume at the offset stored for the current depth; depth 1 always
      // starts at 0.
      if (depth > 1) {
        lStartIndex = lineStarts[depth];
      }
      i = lStartIndex;
      // The loop ends at the end of text, or when the bottom of the next line (lineHeight +
      // scrollY + cursorY) would reach canvasHeight. i is then the first character not handled,
      // which later decides the down arrow.
      while (i < text.length() && (lineHeight + scrollY + cursorY) < canvasHeight) {
        mainGraphics.setFont(plainFont);
        lCh = chars[i];
        // A word is a run of letters and of characters narrower than 9 pixels, stopping at a
        // space, '[', '\\' or one of , ; . : characters. Narrow digits, ']' and '|' therefore
        // count as word characters. Wide non-letters go to the else branch.
        if((lCh != ' ') &&
           (lCh != '[')&&
           (lCh != '\\')&&
           (lCh != ',')&&
           (lCh != ';')&&
           (lCh != '.')&&
           (lCh != ':')&&
           ((Character.isUpperCase(lCh))||(Character.isLowerCase(lCh))||
           (mainGraphics.getFont().charWidth(lCh) < 9))){
          //*****************************ANALYSE********************
          tokenStart = i;
          tokenLength = 0;
          digitCount = 0;
          // lineEndX is where the word would end on the current line; it decides the wrap before
          // any character is drawn.
          lineEndX = leftMargin + cursorX;
          while ((lCh != ' ') &&(lCh != '[') && (lCh != '\\')
             && (i < text.length())&&
             (lCh != ',')&&
             (lCh != ';')&&
             (lCh != '.')&&
             (lCh != ':')&&
             ((Character.isUpperCase(lCh))||(Character.isLowerCase(lCh))||
             (mainGraphics.getFont().charWidth(lCh) < 9))){
            tokenLength += 1;
            lineEndX += mainGraphics.getFont().charWidth(lCh);
            if (Character.isUpperCase(lCh)) {
              upperCount += 1;
            }
            if (Character.isDigit(lCh)) {
              digitCount += 1;
            }
            i += 1;
            if (i < text.length()) {
              lCh = chars[i];
            }
          }
          lIsPage = false;
          // A word with exactly two capitals becomes an underlined link when findPage finds a page
          // of that name; a findPage result of 0 is treated as no page here and throughout.
          if (upperCount == 2) {
            if(FileBrowser.database.findPage(
                                new String(chars, tokenStart, tokenLength)) != 0)
            {
              lIsPage=true;
            }
            if (lIsPage==true) {
              mainGraphics.setFont(linkFont);
              if (linkCount == selectedIndex) {
                mainGraphics.setColor(0xff0000);
              } else {
                mainGraphics.setColor(lTextColor);
              }
              links[linkCount] = new String(chars, tokenStart, tokenLength);
              linkCount += 1;
            }
          }
          // A token of more than nine characters, all of them digits, becomes a tel: link. It is
          // drawn with linkFont when it also names a page and with smallFont otherwise. For
          // example, a ten-digit token is stored as tel: followed by those ten digits.
          if (digitCount > 9) {
            if(digitCount == tokenLength)
            {
              lIsPage=false;
              if (FileBrowser.database.findPage(
                                  new String(chars, tokenStart, tokenLength)) != 0) {
                lIsPage=true;
              }
              if (lIsPage==true) {
                mainGraphics.setFont(linkFont);
                if (linkCount == selectedIndex) {
                  mainGraphics.setColor(0xff0000);
                } else {
                  mainGraphics.setColor(lTextColor);
                }
                links[linkCount] = "tel:"+new String(chars, tokenStart, tokenLength);
                linkCount += 1;
              }
              if (lIsPage==false) {
                mainGraphics.setFont(smallFont);
                if (linkCount == selectedIndex) {
                  mainGraphics.setColor(0xff0000);
                } else {
                  mainGraphics.setColor(lTextColor);
                }
                links[linkCount] = "tel:"+new String(chars, tokenStart, tokenLength);
                linkCount += 1;
              }
            }
          }
          lIsPage=false;
          // Words without exactly two capitals still become underlined links when they name a
          // page.
          if (upperCount != 2) {
            if(FileBrowser.database.findPage(
                                new String(chars, tokenStart, tokenLength)) != 0)
            {
              lIsPage=true;
            }
            if (lIsPage==true) {
              mainGraphics.setFont(linkFont);
              if (linkCount == selectedIndex) {
                mainGraphics.setColor(0xff0000);
              } else {
                mainGraphics.setColor(lTextColor);
              }
              links[linkCount] = new String(chars, tokenStart, tokenLength);
              linkCount += 1;
            }
          }
          // upperCount is cleared after each word because the scan only ever adds to it.
          upperCount = 0;
          int lWordIndex = 0;
          // Wrap happens before drawing: a word whose end would pass canvasWidth - 4 moves whole
          // to a new line. Words are never split, so one wider than a line runs past the edge.
          if (lineEndX > canvasWidth - 4){
            cursorX = 0;
            cursorY += lineHeight;
          }
          // If the word's line does not fit, visibleEnd falls back to the word start so the next
          // screen begins with it; the advanced cursorY then ends the body loop.
          if (cursorY < canvasHeight - lineHeight) {
            for(lWordIndex = 0; lWordIndex < tokenLength; lWordIndex ++) {

              lCh = chars[tokenStart + lWordIndex];

              drawCharAt(lCh, leftMargin + cursorX, lineHeight + scrollY + cursorY, Graphics.LEFT | Graphics.BOTTOM);
              cursorX += mainGraphics.getFont().charWidth(lCh);
            }
            // Link styling applies to this word only; the plain font and the text color are
            // restored for the next token.
            tokenLength = 0;
            mainGraphics.setColor(lTextColor);
            mainGraphics.setFont(plainFont);
            visibleEnd  = i;
          } else {
            visibleEnd = tokenStart;
          }
        } else {
          // '\\' is a two-character escape, so it and the following character are both skipped. It
          // breaks the line when the preceding character is a space, ';', '.', ':' or ']', or when
          // it sits at index 2 or less. Otherwise it stands for one space width.
          lLastCh = ' ';
          if(lCh == '\\') {
            if(i > 2)
              lLastCh = chars[i - 1];
            if((lLastCh == ' ')||(lLastCh == ';')||(lLastCh == '.')
              ||(lLastCh == ':')||(lLastCh == ']')){
              cursorX=0;
              cursorY += lineHeight;
              i += 2;
              visibleEnd = i;
            }else{
              cursorX += mainGraphics.getFont().charWidth(' ');
              i += 2;
              visibleEnd = i;
            }
          }
          // Non-letters 9 pixels wide or more are not drawn; each one is replaced by a space
          // width.
          if(mainGraphics.getFont().charWidth(lCh) >= 9
            &&(Character.isUpperCase(lCh)==false)&&(Character.isLowerCase(lCh)==false)){
            visibleEnd  = i +1;
            i += 1;
            cursorX += mainGraphics.getFont().charWidth(' ');
          }
          // Spaces and , ; . : are drawn one at a time; if one pushes the cursor past canvasWidth
          // - 4, the next token starts a new line.
          if ((lCh == ' ') || (lCh == ',') || (lCh == ';') || (lCh == '.') || (lCh == ':')) {
            visibleEnd  = i + 1;
            drawCharAt(lCh, leftMargin + cursorX, lineHeight + scrollY + cursorY, Graphics.LEFT | Graphics.BOTTOM);
            cursorX += mainGraphics.getFont().charWidth(lCh);
            i +=1;

            if(leftMargin + cursorX > canvasWidth - 4){
              cursorX=0;
              cursorY += lineHeight;

            }
          }
          // Once the cursor is below the last full line, the current position becomes the end of
          // the screen.
          if (cursorY > canvasHeight - lineHeight) {
            visibleEnd  = i;
          }

          // A '[' begins markup whose kind depends on the next character: '[' for a labelled or
          // plain link, 'm' for a media line, 'i' for an inline image. lBracketIndex keeps the '['
          // so that an image that does not fit can start the next screen there.
          if (lCh == '[') {
            int lBracketIndex = i;
            i = i +1;
            lCh = chars[i];

            if (lCh == '[') {
              // scanToken only looks ahead: a '|' before any ']' selects the [[label|target]]
              // form, anything else the [[target]] form.
              lCh = scanToken(chars, i + 1);
              if (lCh == '|') {
                i+=1;
                lCh = chars[i];
                // The label runs to the first '|', and the target from there to ']' or to a second
                // '|'. Neither loop checks the text length, so the closing marks must be present.
                String lLabelBuffer = "";
                int lLabelStartIndex = i;
                tokenLength = 0;
                while (lCh != '|') {
                  lLabelBuffer += chars[i];
                  tokenLength += 1;
                  i+=1;
                  lCh = chars[i];
                }
                i+=1;
                lCh = chars[i];

                linkText = "";
                int lUrlIndex = 0;
                // tokenStart is reused here as the length of linkText collected so far.
                tokenStart = 0;
                while ((lCh != ']') && (lCh != '|')) {
                  linkText += chars[i];
                  i+=1;
                  tokenStart += 1;
                  lCh = chars[i];
                  // lUrlIndex ends at the position of the last '/' in the target, so
                  // substring(lUrlIndex, tokenStart) is the file part with its slash:
                  // media/song.mp3 gives /song.mp3.
                  if (lCh == '/') {
                    lUrlIndex = tokenStart;
                  }
                }

                mainGraphics.setFont(smallFont);
                if (linkCount == selectedIndex) {
                  mainGraphics.setColor(0xff0000);
                  // linkUrl is updated only for the selected link, and http targets keep their
                  // whole text.
                  if (linkText.startsWith("http")) {
                    lUrlIndex = 0;
                  }
                  linkUrl = linkText.substring(lUrlIndex, tokenStart);
                } else {
                  mainGraphics.setColor(lTextColor);
                }

                links[linkCount] = linkText;
                linkCount += 1;
                // A label of exactly lien puts the link on its own line behind a 14-pixel type
                // icon: note for mp3 or wav, globe for http, bubble for amr, camera for 3gp, gif
                // or mpg. Media and http targets then show their file part, and other targets show
                // the label.
                if (lLabelBuffer.equals("lien")) {
                  cursorY += lineHeight;
                  cursorX = 0;
                  if ((linkText.endsWith("mp3"))||(linkText.endsWith("wav"))) {
                    mainGraphics.drawImage(browser.noteIcon, leftMargin + cursorX,
                      lineHeight + scrollY + cursorY,
                      Graphics.LEFT | Graphics.BOTTOM);
                    cursorX += 14;
                  }
                  if ((linkText.startsWith("http"))) {
                    mainGraphics.drawImage(browser.globeIcon, leftMargin + cursorX,
                      lineHeight + scrollY + cursorY,
                      Graphics.LEFT | Graphics.BOTTOM);
                    cursorX += 14;
                  }
                  if ((linkText.endsWith("amr"))) {
                    mainGraphics.drawImage(browser.bubbleIcon, leftMargin + cursorX,
                      lineHeight + scrollY + cursorY,
                      Graphics.LEFT | Graphics.BOTTOM);
                    cursorX += 14;
                  }
                  if ((linkText.endsWith("3gp"))||(linkText.endsWith("gif"))||(linkText.endsWith("mpg"))) {
                    mainGraphics.drawImage(browser.cameraIcon, leftMargin + cursorX,
                      lineHeight + scrollY + cursorY,
                      Graphics.LEFT | Graphics.BOTTOM);
                    cursorX += 14;
                  }
                  if ((linkText.startsWith("http"))||(linkText.endsWith("mp3"))||(linkText.endsWith("wav"))
                    ||(linkText.endsWith("amr"))||(linkText.endsWith("3gp"))||(linkText.endsWith("mpg"))||(linkText.endsWith("gif"))) {
                    mainGraphics.drawString(
                          linkText.substring(lUrlIndex, tokenStart),
                          leftMargin + cursorX, lineHeight + scrollY + cursorY,
                      Graphics.LEFT | Graphics.BOTTOM);
                  } else {
                    mainGraphics.drawString(
                      lLabelBuffer, leftMargin + cursorX, lineHeight + scrollY + cursorY,
                        Graphics.LEFT | Graphics.BOTTOM);
                  }
                  mainGraphics.setFont(plainFont);

                  mainGraphics.setColor(lTextColor);
                  cursorX = 0;
                  cursorY += lineHeight;
                  // Skips the two closing characters after the target, normally ]].
                  i=i+2;
                }else{
                  // Any other label is drawn inline, character by character with wrapping, while
                  // the target is kept in links.
                  tokenStart = lLabelStartIndex;
                  for(int lWordIndex = 0; lWordIndex < tokenLength; lWordIndex ++) {

                    char lLabelCh = chars[tokenStart + lWordIndex];
                    drawCharAt(lLabelCh, leftMargin + cursorX, lineHeight + scrollY + cursorY, Graphics.LEFT | Graphics.BOTTOM);
                    cursorX += mainGraphics.getFont().charWidth(lLabelCh);
                    if(leftMargin + cursorX > canvasWidth - 4){
                      cursorX=0;
                      cursorY += lineHeight;
                    }
                  }

                  tokenLength = 0;
                  mainGraphics.setColor(lTextColor);

                  mainGraphics.setFont(plainFont);
                  i+=2;
                  visibleEnd = i;
                }
              } else {

                // [[target]] form: the target runs to ']' or '\\' and is drawn inline on a pale
                // green rounded background. It uses linkFont when it names a page and smallFont
                // otherwise.
                tokenStart = i + 1;
                tokenLength = 0;
                i +=1;
                lCh = chars[i];
                while ((lCh != ']') && (lCh != '\\') && (i < text.length())) {
                  tokenLength += 1;
                  i +=1;
                  if (i < text.length()) {
                    lCh = chars[i];
                  }
                }
                boolean lInPage = FileBrowser.database.findPage(new String(chars, tokenStart, tokenLength)) != 0;
                upperCount = 0;
                int lWordCount = 0;
                // Moves i past the two closing brackets.
                i +=2;
                int lColumnX = leftMargin + cursorX;
                int lColumnY = lineHeight + scrollY + cursorY;
                if (lInPage == true) {
                  mainGraphics.setFont(linkFont);
                  if (linkCount == selectedIndex) {
                    mainGraphics.setColor(0xff0000);
                  } else {
                    mainGraphics.setColor(lTextColor);
                  }
                  links[linkCount] = new String(chars, tokenStart, tokenLength);
                  linkCount += 1;
                }
                if (lInPage == false) {
                  mainGraphics.setFont(smallFont);
                  if (linkCount == selectedIndex) {
                    mainGraphics.setColor(0xff0000);
                  } else {
                    mainGraphics.setColor(lTextColor);
                  }
                  links[linkCount] = new String(chars, tokenStart, tokenLength);
                  linkCount += 1;
                }
                int lWordBeginsAt= tokenStart;
                while (lWordCount < tokenLength) {
                  char lLinkCh = chars[tokenStart + lWordCount];

                  drawCharAt(lLinkCh, leftMargin + cursorX, lineHeight + scrollY + cursorY, Graphics.LEFT | Graphics.BOTTOM);
                  cursorX += mainGraphics.getFont().charWidth(lLinkCh);
                  lWordCount +=1;
                  // Fin de ligne : fond du morceau de lien déjà écrit, puis retour à la ligne.
                  if(leftMargin + cursorX > canvasWidth - 4){
                    // Each piece of the target is first drawn character by character, then covered
                    // by its background, then drawn again as one string from lWordBeginsAt. The
                    // next piece starts on a new line.
                    mainGraphics.setColor(200,253,200);

                    int col2X = leftMargin + cursorX;
                    int col2Y = lineHeight + scrollY + cursorY;
                    // The rectangle height is col2Y - lColumnY + lineHeight - 2, which is
                    // lineHeight - 2 while the piece stays on one line.
                    mainGraphics.fillRoundRect(lColumnX, lColumnY - lineHeight, col2X - lColumnX, col2Y - lColumnY + lineHeight - 2, 5, 5);
                    if(lInPage==true){
                      mainGraphics.setFont(linkFont);
                      if (linkCount-1 == selectedIndex) {
                        mainGraphics.setColor(0xff0000);
                      } else {
                        mainGraphics.setColor(lTextColor);
                      }
                    }
                    if(lInPage==false){
                      mainGraphics.setFont(smallFont);
                      if (linkCount-1 == selectedIndex) {
                        mainGraphics.setColor(0xff0000);
                      } else {
                        mainGraphics.setColor(lTextColor);
                      }
                    }
                    mainGraphics.drawString(new String( chars, lWordBeginsAt, lWordCount),
                          lColumnX, lColumnY,Graphics.LEFT | Graphics.BOTTOM);

                    lWordBeginsAt= tokenStart+lWordCount;
                    mainGraphics.setColor(lTextColor);
                    cursorX = 0;
                    cursorY += lineHeight;
                    lColumnX = leftMargin + cursorX;
                    lColumnY = lineHeight + scrollY + cursorY;
                  }

                }

                // The last piece gets its background and text the same way; the length tokenLength
                // + tokenStart - lWordBeginsAt is whatever remains of the target.
                mainGraphics.setColor(200,253,200);
                int col3X = leftMargin + cursorX;
                int col3Y = (lineHeight + scrollY + cursorY);
                mainGraphics.fillRoundRect(lColumnX, lColumnY - lineHeight, col3X - lColumnX, col3Y - lColumnY + lineHeight - 2, 5, 5);
                if(lInPage==true){
                  mainGraphics.setFont(linkFont);
                  if (linkCount-1 == selectedIndex) {
                    mainGraphics.setColor(0xff0000);
                  } else {
                    mainGraphics.setColor(lTextColor);
                  }
                }
                if(lInPage==false){
                  mainGraphics.setFont(smallFont);
                  if (linkCount-1 == selectedIndex) {
                    mainGraphics.setColor(0xff0000);
                  } else {
                    mainGraphics.setColor(lTextColor);
                  }
                }

                mainGraphics.drawString(
                              new String(chars, lWordBeginsAt, tokenLength + tokenStart - lWordBeginsAt),
                              lColumnX, lColumnY,Graphics.LEFT | Graphics.BOTTOM);
                mainGraphics.setColor(lTextColor);

                if(leftMargin + cursorX > canvasWidth - 4){
                  cursorX=0;
                  cursorY += lineHeight;

                }
                tokenLength = 0;

                mainGraphics.setFont(plainFont);
                visibleEnd = i;
              }
            }
            // 'm' form: i moves three characters on from the 'm', the text up to '|' is skipped,
            // and the target up to ']' is shown on its own line with an icon and its file part.
            // Here the note icon also marks http targets.
            if ((lCh == '[') || (lCh == 'm')) {
              i += 3;
              lCh = chars[i];
              while (lCh != '|') {
                i +=1;

                lCh = chars[i];
              }
              i +=1;
              lCh = chars[i];
              linkText = "";
              int lUrlIndex = 0;
              tokenStart = 0;
              while (lCh != ']') {
                linkText += chars[i];
                i +=1;
                tokenStart += 1;
                lCh = chars[i];
                if (lCh == '/') {
                  lUrlIndex = tokenStart;
                }
              }

              mainGraphics.setFont(smallFont);
              if (linkCount == selectedIndex) {
                mainGraphics.setColor(0xff0000);
                if (linkText.startsWith("http")) {
                  lUrlIndex = 0;
                }
                linkUrl = linkText.substring(lUrlIndex, tokenStart);
              } else {
                mainGraphics.setColor(lTextColor);
              }
              links[linkCount] = linkText;
              linkCount += 1;
              cursorY += lineHeight;
              cursorX = 0;
              if((linkText.endsWith("mp3"))||(linkText.endsWith("wav"))||
                                          (linkText.startsWith("http"))){
                mainGraphics.drawImage(browser.noteIcon, leftMargin + cursorX, lineHeight + scrollY + cursorY,  Graphics.LEFT | Graphics.BOTTOM);
                cursorX += 14;
              }
              if(linkText.endsWith("amr")){
                mainGraphics.drawImage(browser.bubbleIcon, leftMargin + cursorX, lineHeight + scrollY + cursorY,  Graphics.LEFT | Graphics.BOTTOM);
                cursorX += 14;
              }
              if((linkText.endsWith("3gp"))||(linkText.endsWith("gif"))||
                                  (linkText.endsWith("mpg"))){
                mainGraphics.drawImage(browser.cameraIcon, leftMargin + cursorX, lineHeight + scrollY + cursorY,  Graphics.LEFT | Graphics.BOTTOM);
                cursorX += 14;
              }
              System.out.println("nomimage"+linkText);
              mainGraphics.drawString(linkText.substring(lUrlIndex, tokenStart), leftMargin + cursorX, lineHeight + scrollY + cursorY, Graphics.LEFT | Graphics.BOTTOM);
              mainGraphics.setFont(plainFont);
              mainGraphics.setColor(lTextColor);
              i += 2;
              cursorX = 0;
              cursorY += lineHeight;
            }

            // In the "[i" form a '+' or '-' right after 'i' turns the image by TRANS_ROT90 or
            // TRANS_ROT270, otherwise not at all. Four characters are skipped; the name runs to '|' or ']', and text
            // after a '|' replaces it.
            if (lCh == 'i') {
              int lTransform = 0;
              if (chars[i + 1] == '+'){
                lTransform = Sprite.TRANS_ROT90;
              }
              if (chars[i + 1] == '-'){
                lTransform = Sprite.TRANS_ROT270;
              }
              i += 4;

              lCh = chars[i];
              linkText = "";
              while ((lCh != '|') && (lCh != ']')) {
                linkText += chars[i];
                i += 1;
                lCh = chars[i];
              }
              if (lCh != ']') {
                i += 1;
                lCh = chars[i];
                linkText = "";
                while (lCh != ']') {
                  linkText += chars[i];
                  i += 1;
                  lCh = chars[i];
                }
              }

              try {
                image = FileBrowser.database.loadImage(linkText, lTransform);
                imageHeight = image.getHeight();
                imageWidth = image.getWidth();

              } catch (Exception e) {
                Alert lWin=new Alert("Error!","Can not access file ",null, AlertType.ERROR);
                lWin.setTimeout(Alert.FOREVER);
              }
              // Every image advances cursorY by its height.
              cursorY += imageHeight;
              lImageBottom = lineHeight + scrollY + cursorY;
              // The picture is drawn only if its bottom plus one line fits. Otherwise visibleEnd
              // returns to the '[', so the next screen opens with this image, and the advanced
              // cursorY ends the loop.
              if (lImageBottom < canvasHeight){
                miniImage = image;
                image=null;
                System.gc();

                cursorY += lineHeight;
                if( (imageHeight<=imageWidth)&&(miniImage==null)) {
                  System.out.println("pb miniimage");
                }

                if (miniImage!=null)
                  mainGraphics.drawImage(miniImage, canvasWidth/2, scrollY + cursorY, Graphics.BOTTOM | Graphics.HCENTER);
                miniImage = null;
                System.gc();
                links[linkCount] = linkText;
                linkCount += 1;
                if (selectedIndex == linkCount - 1) {
                  if ((links[selectedIndex].endsWith("png") || links[selectedIndex].endsWith("jpg")||links[selectedIndex].endsWith("JPG")) == true) {
                    mainGraphics.setColor(0xff0000);
                    mainGraphics.drawRect(canvasWidth/2-imageWidth/2, scrollY + cursorY - imageHeight, imageWidth, imageHeight);
                    mainGraphics.setColor(lTextColor);
                    imagePath = linkText;
                  }
                }
                i += 2;
                cursorX = 0;
                cursorY += lineHeight;
                visibleEnd = i;
              }else{
                visibleEnd = lBracketIndex;
              }
            }
          }
        }
      }//while

      // The down arrow appears while at least two characters remain past the point where the loop
      // stopped; the up arrow follows hasScreenAbove, which the key handler sets.
      if (i < text.length()-1) {
        mainGraphics.drawImage(browser.downIcon, canvasWidth - 20, canvasHeight, Graphics.LEFT | Graphics.BOTTOM);
      }
      if (hasScreenAbove == 1) {
        mainGraphics.drawImage(browser.upIcon, canvasWidth - 20, 20, Graphics.LEFT | Graphics.BOTTOM);
      }

      // Unrotated, the page image is drawn as it is. Rotated, each piece is turned by TRANS_ROT90,
      // with the square main image placed at the top and the strip below it. In the 240x320
      // example the main image covers device rows 0-239 and the turned 240x80 strip covers rows
      // 240-319.
      if (showingImage == 1) {
        aGraphicsRef.drawImage(icon, 0, getHeight(), Graphics.LEFT | Graphics.BOTTOM);
      } else if(rotated==0) {
        mainGraphics=null;
        System.gc();
        aGraphicsRef.drawImage(lMainImage, 0, canvasHeight, Graphics.LEFT | Graphics.BOTTOM);
        System.gc();
      } else {
        if (canvasWidth > canvasHeight) {
          aGraphicsRef.drawImage(Image.createImage(lMainImage, 0, 0, canvasHeight, canvasHeight, transform), 0, canvasHeight, Graphics.LEFT | Graphics.BOTTOM);
          System.gc();
          aGraphicsRef.drawImage(Image.createImage(lOverflowImage, 0, 0, canvasWidth - canvasHeight, canvasHeight, transform), 0, canvasWidth, Graphics.LEFT | Graphics.BOTTOM);
          System.gc();
        } else {
          aGraphicsRef.drawImage(Image.createImage(lMainImage, 0, 0, canvasWidth, canvasHeight, transform), 0, canvasWidth, Graphics.LEFT | Graphics.BOTTOM);
          System.gc();
        }
        mainGraphics=null;
        System.gc();
      }
      // lastLinkIndex bounds the DOWN and FIRE keys. It is -1 when the screen has no links.
      lastLinkIndex = linkCount - 1;
    }
    // The listener stays detached while a picture is shown; keyPressed reattaches it when FIRE
    // closes the picture.
    if(showingImage==0) {
      setCommandListener(this);
    }
    System.gc();
  }

  /** Charge l'icône correspondant au fichier donné depuis les ressources. */
  private void loadIcon(String pFileName){
    InputStream inputStream = null;
    imagePath = pFileName;
    String iconPath = FileBrowser.database.resolvePath(imagePath);

      try{
                System.out.println(iconPath.substring(iconPath.lastIndexOf('/')+1,iconPath.length()));
                icon=null;
        System.gc();
        // The segment keeps its leading slash, so a resolved path a/b/c.png loads /icons/c.png.
        inputStream = this.getClass().getResourceAsStream("/icons"+iconPath.substring(iconPath.lastIndexOf('/'),iconPath.length()));
                icon = Image.createImage(inputStream);
                System.out.println("on est connecté");
                inputStream.close();

              }catch (Exception e) {
                System.out.println("il y a eu une exception input");
                }
                System.gc();
      }
  /** Redimensionne l'image bloc par bloc (5 x 5 blocs). */
  private static Image scaleImage(Image image, int width, int height) {
            int blockWidth = image.getWidth()/5;
            int blockHeight = image.getHeight()/5;
            int targetBlockWidth = width/5;
            int targetBlockHeight = height/5;

      int[] data = new int[image.getWidth()*image.getHeight()/25];

                  int[] scaledData = new int [width*height];
               for (int i = 0; i < 5; i++) {
                   for (int k = 0; k < 5; k++) {
   image.getRGB(data, 0, blockWidth, i*blockWidth, k*blockHeight,
                                blockWidth, blockHeight);
               System.gc();
                                for (int m = 0; m < targetBlockHeight; m++) {
                             for (int n = 0;n < targetBlockWidth;n++){
                                 // The source offset is the row m * blockHeight /
                                 // targetBlockHeight times the block width, plus the column
                                 // n * blockWidth / targetBlockWidth.
                                 scaledData[i*targetBlockWidth+n+width*(m+k*targetBlockHeight)] = data[m*blockHeight/targetBlockHeight*blockWidth+n*blockWidth/targetBlockWidth];
                             }
   }
               }
                           }
           System.gc();

      Image lScaled = Image.createRGBImage(scaledData, width, height, true);
      System.gc();
      return lScaled;
   }
  /** Redimensionne l'image bloc par bloc et la fait pivoter d'un quart de tour. */
 private static Image rotateImage(Image image, int width, int height) {
            System.out.println(width);
            System.out.println(height);
            int blockWidth = image.getWidth()/5;
            int blockHeight = image.getHeight()/5;
            int targetBlockWidth = width/5;
            int targetBlockHeight = height/5;
      int[] data = new int[image.getWidth()*image.getHeight()/25];


                  int[] scaledData = new int [width*height+1];
               for (int i = 0; i < 5; i++) {
                   for (int k = 0; k < 5; k++) {
   image.getRGB(data, 0, blockWidth, i*blockWidth, k*blockHeight,
                                blockWidth, blockHeight);
               System.gc();
                                for (int m = 0; m < targetBlockHeight; m++) {
                             for (int n = 0;n < targetBlockWidth;n++){
                                 scaledData[(i*targetBlockWidth+n)*height+height-(m+k*targetBlockHeight)] = data[m*blockHeight/targetBlockHeight*blockWidth+n*blockWidth/targetBlockWidth];
                             }
   }
               }
                           }
           System.gc();

      Image lRotated = Image.createRGBImage(scaledData, height, width, true);
      System.gc();
      return lRotated;
   }

  /**
   * Switches to page aNodeIndex and restarts the marquee. Callers set depth and lineStarts first,
   * because the repaint reads them.
   */
  final void setPage(int aNodeIndex) {
    pageIndex = aNodeIndex;
    marqueeOffset = 0;
    repaint();
  }
  /**
   * Handles four commands. Stop and back release any running player; back then returns to the
   * search form, main searches for MainMenu, and previous pops one history entry.
   */
  public final void commandAction(Command pCommand,
                    Displayable aDisplayable) {

    // Stop the player.
    if (pCommand == browser.endPlayerCommand) {
      try {
        // Close the player.
        closePlayer(browser.player);
      } catch (Exception e) {
        browser.player = null;
      }
      // Null out the form
      browser.form = null;
      // Reset the state.
      browser.playerState = 0;
      // Remove the stop command
      removeCommand(browser.endPlayerCommand);
      return;
    }

    // Do the same on back.

    if (pCommand == backCommand) {
            // Close the player if we have one and stop it.
      if (browser.playerState == 1) {
                try {
                    // Close the player.
                    closePlayer(browser.player);
                } catch (Exception e) {
                    browser.player = null;
                }
        // Null out the form
        browser.form = null;
        // Reset the state.
        browser.playerState = 0;
        // Remove the stop command
        removeCommand(browser.endPlayerCommand);
            }
            // Show the main search page.
      browser.showSearchForm();
      return;
    }
    if (pCommand == mainCommand) {
      FileBrowser.searchQuery="MainMenu";
      browser.runSearch();
      return;
    }
    // History holds pairs pushed by FIRE: the page at history[level] and its depth at
    // history[level + 1], after which level rises by 2. Example: from level 1, a jump stores the
    // page at 1 and the depth at 2 and sets level to 3. Previous reads the depth from history[2],
    // removes the command at level 2, then opens history[1] at level 1.
    if ((pCommand == previousCommand)&&(browser.level > 2)) {

      browser.level -= 1;
      scrollY = 0;
      depth = browser.history[browser.level];
      // hasScreenAbove is decided from lineStarts before depth is clamped to 1.
      if (lineStarts[depth] == 0) {
        hasScreenAbove = 0;
      }else{
        hasScreenAbove = 1;
      }
      if (depth < 1) {
        depth = 1;
      }

      selectedIndex = 0;

      if(browser.level==2){
      removeCommand(previousCommand);
      }
      browser.level -= 1;
      setPage(browser.history[browser.level]);
    }
  }
  /**
  * Traitement des touches.
  * @param aKey Code de la touche pressée
  */
  public final void keyPressed(int aKey) {
    int lKey = this.getGameAction(aKey);

    // Key 7 returns to the search form at level 1, closing a running player.
    if(aKey==KEY_NUM7) {
      browser.level=1;
      if (browser.playerState == 1) {
        browser.player.close(); browser.playerState=0;
      }
      browser.showSearchForm();
    } else
      if((this.getKeyName(aKey).equals("ASTERISK")||this.getKeyName(aKey).equals("STAR"))||this.getKeyName(aKey).equals("*")||aKey==KEY_STAR) {
          // Rotation turns on only when freeMemory reports more than 500000 bytes, and turns off
          // at any time.
          if(rotated==0){
            if (Runtime.getRuntime().freeMemory()>500000) {
              rotated=1;
            }

            }else{
            rotated=0;
          }
      }else
          if((this.getKeyName(aKey).equals("POUND"))||this.getKeyName(aKey).equals("#")||aKey==KEY_POUND) {
          // # clears the browser's screen and search modes and hands over to
          // browser.togglePrevious.
          browser.screenMode=0;
          browser.searchMode=0;
          browser.togglePrevious();
        }else
          if(aKey==KEY_NUM9) {
            if (this.fullScreen==0) {
              this.fullScreen=1;
            } else {
        this.fullScreen=0;
      }
          } else

    switch (lKey) {
      case Canvas.UP:
        if (selectedIndex > 0) {
          selectedIndex --;
        }
        break;


      case Canvas.RIGHT:

        // RIGHT records visibleEnd from the last paint as the start of the next screen, and does
        // nothing at the end of text. Example: if the last paint stopped at offset 412 on depth 1,
        // depth becomes 2 and lineStarts[2] becomes 412.
        if (visibleEnd < text.length()) {
          depth += 1;
          lineStarts[depth] = visibleEnd;
          selectedIndex = 0;
          hasScreenAbove = 1;
        }
        break;

      case Canvas.LEFT:
        // LEFT steps back one screen unless the current screen starts at offset 0; landing on a
        // screen that starts at 0 hides the up arrow.
        if (lineStarts[depth] != 0) {
          depth -= 1;
        }
        if (lineStarts[depth] == 0) {
          hasScreenAbove = 0;
        }
        if (depth <= 1) {
          depth = 1;
        }
        selectedIndex = 0;
        break;
      case Canvas.DOWN:
        // DOWN stops at lastLinkIndex, so with no links (-1) the selection stays at 0.
        if (selectedIndex < lastLinkIndex) {
          selectedIndex ++;
        }
        break;


      case Canvas.FIRE:
        // FIRE does nothing if the screen has fewer links than the selection. Otherwise the
        // target's form picks the action: tel dials through platformRequest, media and http
        // targets start playback, png or jpg toggles the enlarged picture, and anything else is
        // looked up as a page.
        if (selectedIndex > lastLinkIndex) {
          break;
        }
        if(links[selectedIndex].startsWith("tel")){
                  try{
                      this.browser.platformRequest(links[selectedIndex]);
                  }catch (ConnectionNotFoundException ex) {
                    }

        }else if(links[selectedIndex].endsWith("mp3")||links[selectedIndex].startsWith("http")||
                                                (links[selectedIndex].endsWith("mpg"))||
                                                (links[selectedIndex].endsWith("wav"))||(links[selectedIndex].endsWith("3gp"))||
                                                (links[selectedIndex].endsWith("amr"))||(links[selectedIndex].endsWith("gif"))) {

          // Playback starts only when no player is active, and http targets leave playerState at
          // 0.
          if ((browser.playerState == 0)) {
                    if(!links[selectedIndex].startsWith("http")){
                      browser.playerState = 1;
                    }
                    try {
                setCommandListener(this);
                startPlayback();
                    } catch (Exception e) {
                  System.out.println("probleme dans la lecture");
                    }
          }
                setCommandListener(this);
        } else if ((links[selectedIndex].endsWith("png")||links[selectedIndex].endsWith("jpg")||
                                            links[selectedIndex].endsWith("JPG"))) {
          // A second FIRE on an image link closes the enlarged view and drops the picture.
          if (showingImage == 0) {
                            setCommandListener(null);
                            InputStream inputStream = null;
                            // The picture opened is imagePath, set when the selected image was
                            // drawn, not links[selectedIndex] itself.
                            String iconPath = FileBrowser.database.resolvePath(imagePath);
                            try {
                                System.out.println(iconPath.substring(iconPath.lastIndexOf('/') + 1, iconPath.length()));
                                icon = null;
                                System.gc();
                                inputStream = this.getClass().getResourceAsStream("/icons" + iconPath.substring(iconPath.lastIndexOf('/'), iconPath.length()));
                                icon = Image.createImage(inputStream);
                                System.out.println("on est connecté");
                                inputStream.close();
                            } catch (Exception e) {
                                System.out.println("il y a eu une exception input");
                                setCommandListener(this);
                                break;
                            }
                            mainGraphics = null;
                            System.gc();
                            System.out.println(Runtime.getRuntime().freeMemory());
                            System.out.println(Runtime.getRuntime().freeMemory());
                            System.gc();
                            System.gc();
                            imageHeight = icon.getHeight();
                            imageWidth = icon.getWidth();
                            // The picture is scaled to fit while keeping its proportions: a tall
                            // one gets the screen height and a wide one the screen width. Square
                            // pictures keep their size. Example: 120x200 on a 240x320 screen
                            // becomes 192x320.
                            if((imageHeight>imageWidth) && (rotated==0)){
                                  icon = scaleImage(icon, imageWidth*canvasHeight/imageHeight ,canvasHeight);
                              }
                            System.out.println(Runtime.getRuntime().freeMemory());
                            if((imageHeight<imageWidth) && (rotated==0)){
                                  icon = scaleImage(icon, canvasWidth , canvasWidth*imageHeight/imageWidth);
                              }
                            if((imageHeight>imageWidth) && (rotated==1)){
                              // In the rotated layout, rotateImage uses device dimensions. A
                              // 120x200 picture on a 240x320 device comes out 240 wide and 192
                              // tall.
                              icon = rotateImage(icon, getHeight()*imageWidth/imageHeight, getWidth());
                              }
                            if((imageHeight<imageWidth) && (rotated==1)){
                              icon = rotateImage(icon, getWidth(), getWidth()*imageHeight/imageWidth);
                              }
                            System.gc();
                            System.out.println(Runtime.getRuntime().freeMemory());
                            System.out.println("on a redim");
                            showingImage = 1;
                        }else{
                          setCommandListener(this);
                            showingImage = 0;
                            icon=null;
                            System.gc();
                        }
                    } else {
                          // Page targets: a jump to a different page pushes the page and its depth
                          // onto history and offers previous, while a link to the current page
                          // only opens a new screen. Either way the next depth slot is used.
                          if (FileBrowser.database.findPage(links[selectedIndex]) != 0) {

                            if (FileBrowser.database.findPage(links[selectedIndex]) != pageIndex) {
                              addCommand(previousCommand);
                              browser.history[browser.level + 1] = depth;
                              browser.history[browser.level] = pageIndex;
                              browser.level += 2;
                              hasScreenAbove = 0;
                            }
                            depth += 1;
                            int lIndex = selectedIndex;
                            // En mode recherche, on ouvre la page au paragraphe contenant le terme cherché.
                            if (browser.searchMode == 1) {
                              // In search mode the new screen starts at the last '\\' before the
                              // first case-insensitive match of the search query, or at 0 when
                              // there is none.
                              int q = FileBrowser.database.getText(FileBrowser.database.findPage(links[lIndex])).toLowerCase().indexOf(FileBrowser.searchQuery.toLowerCase());
                              if (q != -1) {
                                q = FileBrowser.database.getText(FileBrowser.database.findPage(links[lIndex])).toLowerCase().lastIndexOf('\\', q);
                                if (q != -1) {
                                  lineStarts[depth] = q;
                                } else {
                                  lineStarts[depth] = 0;
                                }
                              } else {
                                lineStarts[depth] = 0;
                              }
                            } else {
                              lineStarts[depth] = 0;
                            }

                            selectedIndex = 0;
                            setPage(FileBrowser.database.findPage(links[lIndex]));
                        }
                }
        break;
      default:
    }
    repaint();
  }
  // ---------------------------------------------------------------------------
  /** Starts playback in a separate thread. */
  private void startPlayback() {
    playerThread = new Thread(this);
    playerThread.start();
  }
  /** Play back Thread. */
  public final void run() {
    try {
      closePlayer(browser.player);
      browser.loadFile(FileBrowser.database.resolvePath(links[selectedIndex]), linkUrl , pageIndex);

    } catch (Exception e) {
      browser.playerState = 0;
      System.out.println("probleme dans la lecture1");
    }
  }
  /**
  * Closes supplied player.
  * @throws MediaException
  */
  private void closePlayer(Player aPlayer)
                throws MediaException {
    if (aPlayer != null) {
      int lStateConstant = aPlayer.getState();

      if (lStateConstant == Player.STARTED) {
        aPlayer.stop();
        aPlayer.close();
        try {
          if (playerThread != Thread.currentThread()) {
            playerThread.join();
          }
        } catch (Exception ignore) {}

      }

      if (aPlayer.getState() == Player.PREFETCHED) {
        aPlayer.deallocate();
      }

      if ((aPlayer.getState() == Player.REALIZED)||(aPlayer.getState() == Player.UNREALIZED)){
        aPlayer.close();
      }

    }
  }
  /** Le lecteur.
  * @param aPlayer Joueur qui déclenche l'évènement.
  * @param aEvent Type d'évènement de lecture.
  * @param aEventData Précision de l'évènement.
  */
  public final void playerUpdate(Player aPlayer,
                   String aEvent, Object aEventData) { // Check for the end of media event.
    if (aEvent == PlayerListener.END_OF_MEDIA) {
    // Reset the player state
      removeCommand(browser.endPlayerCommand);
        browser.playerState = 0;
    }
    // Show the user that the volume has been changed.
    if (aEvent == PlayerListener.VOLUME_CHANGED) {
      System.out.println("volume");
    }
  }
}
