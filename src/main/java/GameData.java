import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * The community client: each call is one HTTP GET to the community server whose base URL the
 * MIDlet property Community-URL gives, as the player of Community-User. Replies are UTF-8 lines:
 * code, message, page totals or an id, then one TAB-separated record per line. Also holds the
 * community's state, dialogs, loading flag and message box.
 */
final class GameData
{
  static GameState gameState = new GameState();
  /** Slot 1: the yes/no dialog shown over the screen. */
  static TimedScreen[] popups = new TimedScreen[2];
  static FriendRecord user;
  /** Total pages and the page the server returned, of the last list fetched. */
  static int listTotal;
  static int listPage = 1;
  static boolean loading;
  /** The message box shown over the screen until a key is pressed. */
  static String message;
  /** The challenge entered (its id) and its level; levelId is set after enterLevel(). */
  static String challengeId;
  static String levelId;
  private static Controller controller;

  static Controller getController()
  {
    // The controller is created on first use and reused afterwards.
    if (controller == null)
      controller = new Controller();
    return controller;
  }

  static void showLoading()
  {
    loading = true;
  }

  static void hideLoading()
  {
    loading = false;
  }

  static void showMessage(String text)
  {
    message = text;
  }

  /** Signs in as Community-User; the wait ends with state 3 (the home) or, on failure, a message. */
  static void signIn(final DelayedStateScreen wait)
  {
    showLoading();
    // The HTTP call runs on its own thread so the screen keeps drawing. loading is set before it
    // starts and cleared whether or not it succeeds.
    new Thread()
    {
      public void run()
      {
        String[] reply = request("/login?", true);
        // A successful sign-in has a fourth line: the user's record. Only then does the wait get
        // choice 1.
        if (reply != null && reply.length > 3)
        {
          user = new FriendRecord(split(reply[3]));
          wait.choice = 1;
        }
        hideLoading();
      }
    }.start();
  }

  static Vector fetchFriends(int page, int size)
  {
    return records(fetchPage("/friends?", page, size), 2);
  }

  static Vector fetchFriendRequests(int page, int size)
  {
    return records(fetchPage("/friends/requests?", page, size), 2);
  }

  /** Messages with a friend, newest first: {sender nickname, text} each. */
  static Vector fetchMessages(String uid, int page, int size)
  {
    return records(fetchPage("/messages?fuid=" + encode(uid) + "&", page, size), 1);
  }

  /** The lines of a user's home page; empty when it can't be had. */
  static Vector getUserInfo(String uid)
  {
    return records(request("/user?fuid=" + encode(uid) + "&", true), 0);
  }

  static void acceptFriend(String friendId)
  {
    request("/friends/accept?id=" + encode(friendId) + "&", true);
  }

  /** Ignores a friend request. */
  static void ignoreRequest(String friendId)
  {
    request("/friends/ignore?id=" + encode(friendId) + "&", true);
  }

  /** Deletes a friend; true if the server did. */
  static boolean deleteFriend(String uid)
  {
    return request("/friends/delete?fuid=" + encode(uid) + "&", true) != null;
  }

  static void sendMessage(String uid, String text)
  {
    request("/messages/send?fuid=" + encode(uid) + "&text=" + encode(text) + "&", true);
  }

  /** The user with this phone and/or nickname (id = his uid), or the server's refusal; null if unreachable. */
  static ServerReply searchFriend(String phone, String nick)
  {
    return reply(request("/users/search?phone=" + encode(phone) + "&nick=" + encode(nick) + "&", false));
  }

  /** Sends a friend request to uid; null if unreachable. */
  static ServerReply addFriend(String uid)
  {
    return reply(request("/friends/add?fuid=" + encode(uid) + "&", false));
  }

  /** {wins, losses, win rate text, honour points} of the player; empty texts when it fails. */
  static String[] getUserStats()
  {
    String[] reply = request("/user/stats?", true);
    return reply != null && reply.length > 2 ? split(reply[2]) : new String[] {"", "", "", ""};
  }

  /** The arena: the open challenges the player may fight or must answer. */
  static Vector loadChallengeList(int page, int size)
  {
    return records(fetchPage("/challenges?", page, size), 3);
  }

  /** The challenges the player has fought, with the outcome. */
  static Vector loadFoughtList(int page, int size)
  {
    return records(fetchPage("/challenges/results?", page, size), 3);
  }

  /** The results of a challenge, one text each, newest first. */
  static Vector loadChallengeResults(String id, int page, int size)
  {
    return records(fetchPage("/challenges/detail?id=" + encode(id) + "&", page, size), 0);
  }

  /**
   * The records of a reply (its lines from the fourth; none when it is null), each read as kind:
   * 0 the line, 1 its fields, 2 a FriendRecord, 3 a challenge.
   */
  private static Vector records(String[] reply, int kind)
  {
    Vector list = new Vector();
    for (int i = 3; reply != null && i < reply.length; i++)
    {
      String[] fields = split(reply[i]);
      if (kind == 0)
        list.addElement(reply[i]);
      else if (kind == 1)
        list.addElement(fields);
      else if (kind == 2)
        list.addElement(new FriendRecord(fields));
      else
      {
        // A challenge line needs five fields and a number in the third. Otherwise the exception
        // propagates to the caller.
        ServerReply challenge = new ServerReply();
        challenge.id = fields[0];
        challenge.levelId = fields[1];
        challenge.challengeType = Integer.parseInt(fields[2]);
        challenge.text = fields[3];
        challenge.challengerUid = fields[4];
        list.addElement(challenge);
      }
    }
    return list;
  }

  /** Enters challenge challengeId: the canvas starts its battle once levelId is set. */
  static void enterLevel()
  {
    // levelId is cleared so the canvas waits for the level of this entry, not a stale one.
    levelId = null;
    gameState.nextState = 113;
  }

  /** Reports the battle fought in the challenge entered; the server's answer is shown. */
  static void reportResult(boolean won)
  {
    String[] reply = request("/challenges/result?id=" + encode(challengeId) + "&win=" + (won ? 1 : 0) + "&", false);
    // The message line is shown whatever the code is, because this request is not okOnly.
    if (reply != null && reply.length > 1)
      showMessage(reply[1]);
  }

  /** Deletes the player's own challenge or rejects one sent to him. */
  static void cancelChallenge(String id)
  {
    request("/challenges/cancel?id=" + encode(id) + "&", true);
  }

  /** Challenges the user with this phone to fight level; the reply's id is the new challenge. Null if unreachable. */
  static ServerReply createChallenge(String phone, String text, String type, String level)
  {
    return reply(request("/challenges/create?target=" + encode(phone) + "&text=" + encode(text) + "&type="
      + encode(type) + "&level=" + encode(level) + "&", false));
  }

  private static ServerReply reply(String[] lines)
  {
    if (lines == null)
      return null;
    ServerReply reply = new ServerReply();
    reply.resultCode = lines[0];
    reply.resultMessage = lines.length > 1 ? lines[1] : "";
    reply.id = lines.length > 2 ? lines[2] : "";
    return reply;
  }

  /** One page of a list; sets listTotal and listPage (0 and 1 when it fails). */
  private static String[] fetchPage(String path, int page, int size)
  {
    // These are reset first, so any failure below leaves 0 and 1.
    listTotal = 0;
    listPage = 1;
    String[] reply = request(path + "page=" + page + "&size=" + size + "&", true);
    if (reply == null || reply.length < 3)
      return null;
    String[] totals = split(reply[2]);
    // A malformed totals line throws NumberFormatException to the caller; it is not caught here.
    listTotal = Integer.parseInt(totals[0]);
    // The page is clamped to at least 1.
    listPage = Math.max(1, Integer.parseInt(totals[1]));
    return reply;
  }

  /**
   * Sends path (ending in '?' or '&') with the player's uid. Returns the reply's lines, or null when
   * the server can't be reached or (if okOnly) answers other than "0"; the reason is shown.
   */
  static String[] request(String path, boolean okOnly)
  {
    HttpConnection connection = null;
    try
    {
      // uid is always appended last, which is why path must already end in '?' or '&'.
      String url = GameMIDlet.instance.getAppProperty("Community-URL") + path + "uid="
        + encode(GameMIDlet.instance.getAppProperty("Community-User"));
      connection = (HttpConnection)Connector.open(url);
      InputStream in = connection.openInputStream();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // The whole body is read into memory one byte at a time until end of stream.
      for (int b = in.read(); b != -1; b = in.read())
        out.write(b);
      in.close();
      String body = new String(out.toByteArray(), "UTF-8");
      Vector lines = new Vector();
      // The body is split on '\n'. A trailing newline adds no empty line: "0\nok\n" gives {"0",
      // "ok"}. Any '\r' stays in the lines, and an empty body gives no lines.
      for (int start = 0, end; start < body.length(); start = end + 1)
      {
        end = body.indexOf('\n', start);
        if (end == -1)
          end = body.length();
        lines.addElement(body.substring(start, end));
      }
      String[] reply = new String[lines.size()];
      lines.copyInto(reply);
      // okOnly needs at least a code and a message, with the code "0".
      if (okOnly && (reply.length < 2 || !"0".equals(reply[0])))
      {
        showMessage(reply.length < 2 ? "服务器无应答" : reply[1]);
        return null;
      }
      return reply;
    }
    catch (Exception e)
    {
      // A failed connect or read ends here with a generic message and a null result.
      GameCanvas.log("GameData " + e);
      showMessage("网络连接失败");
      return null;
    }
    finally
    {
      try
      {
        // Close errors are ignored so they don't replace the result already returned.
        if (connection != null)
          connection.close();
      }
      catch (Exception e)
      {
      }
    }
  }

  static String[] split(String line)
  {
    Vector fields = new Vector();
    // The test is <=, so a trailing tab gives a trailing empty field and an empty line gives {""}.
    // For example, "a\t\tb" splits to {"a", "", "b"}.
    for (int start = 0, end; start <= line.length(); start = end + 1)
    {
      end = line.indexOf('\t', start);
      if (end == -1)
        end = line.length();
      fields.addElement(line.substring(start, end));
    }
    String[] result = new String[fields.size()];
    fields.copyInto(result);
    return result;
  }

  /** URL-encodes text as UTF-8. */
  static String encode(String text)
  {
    StringBuffer sb = new StringBuffer();
    try
    {
      // A null text is sent as an empty value.
      byte[] bytes = (text == null ? "" : text).getBytes("UTF-8");
      for (int i = 0; i < bytes.length; i++)
      {
        int b = bytes[i] & 0xFF;
        // Only ASCII letters and digits pass through. Every other UTF-8 byte becomes %XX: a space
        // is "%20", and "é" is "%C3%A9".
        if (b >= 'a' && b <= 'z' || b >= 'A' && b <= 'Z' || b >= '0' && b <= '9')
          sb.append((char)b);
        else
          sb.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
      }
    }
    catch (java.io.UnsupportedEncodingException e)
    {
    }
    return sb.toString();
  }
}
