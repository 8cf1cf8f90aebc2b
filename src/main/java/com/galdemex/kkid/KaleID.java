package com.galdemex.kkid;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The account state: the login that the account page sent, kept in the app's preferences across
 * restarts.
 */
public final class KaleID
{
  private SharedPreferences prefs;
  private IUserStatusListener userStatusListener;
  private UserStatus status = UserStatus.NOT_LOGIN;
  private String userInfo;

  /**
   * Restores the saved login; the listener hears the change to LOGIN when one was saved. This build
   * has no store, so nothing is told to the SVIP listener.
   */
  public final void init(Application application, IUserStatusListener userStatusListener, ISVIPListener svipListener)
  {
    // The "kale_id" file holds the login; renaming it loses every saved login.
    this.prefs = application.getSharedPreferences("kale_id", Context.MODE_PRIVATE);
    this.userStatusListener = userStatusListener;
    // Any saved "user" string counts as a login; its content is not checked here.
    this.userInfo = this.prefs.getString("user", null);
    if (this.userInfo != null) {
      // Goes through setStatus so the listener hears NOT_LOGIN change to LOGIN.
      setStatus(UserStatus.LOGIN);
    }
  }

  /**
   * Saves what the account page sent for the game and marks the user logged in.
   */
  public final void saveData(String json, String gid, String type, String gameID)
  {
    this.userInfo = json;
    // commit writes synchronously, so the login is stored before the listener hears of it.
    this.prefs.edit()
      .putString("user", json)
      .putString("gid", gid)
      .putString("type", type)
      .putString("game", gameID)
      .commit();
    setStatus(UserStatus.LOGIN);
  }

  private void setStatus(UserStatus newStatus)
  {
    UserStatus oldStatus = this.status;
    this.status = newStatus;
    if (oldStatus != newStatus) {
      // init must have set the listener; repeating the current status notifies nobody.
      this.userStatusListener.onUserStatusChanged(oldStatus, newStatus);
    }
  }

  public final boolean isLogin()
  {
    return this.status == UserStatus.LOGIN;
  }

  public final String getUserInfo()
  {
    return this.userInfo;
  }

  /**
   * The token field of the saved login, or null when there is none.
   */
  public final String getToken()
  {
    if (this.userInfo == null) {
      return null;
    }
    try {
      // A missing token gives null rather than an empty string.
      return new JSONObject(this.userInfo).optString("token", null);
    } catch (JSONException ignored) {
      return null;
    }
  }

  /**
   * Encrypts for the account page: AES/CBC/PKCS5Padding under a key derived from the game and
   * channel ids, with a fresh IV; gives {"iv": ..., "data": ...} in Base64.
   */
  public final String encodeString(String text)
    throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException
  {
    // For example, game 1001 and channel 2001 hash "1001:2001" into a 32-byte key, so AES-256.
    byte[] key = MessageDigest.getInstance("SHA-256").digest(
      (KaleAppManager.getInstance().getGameID() + ":" + KaleAppManager.getInstance().getChannelID()).getBytes(StandardCharsets.UTF_8));
    // CBC needs a 16-byte IV, the AES block size; a new one per call makes equal texts encrypt
    // differently.
    byte[] iv = new byte[16];
    new SecureRandom().nextBytes(iv);
    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
    byte[] data = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
    JSONObject result = new JSONObject();
    // NO_WRAP keeps each Base64 value on one line inside the JSON.
    result.put("iv", Base64.encodeToString(iv, Base64.NO_WRAP));
    result.put("data", Base64.encodeToString(data, Base64.NO_WRAP));
    return result.toString();
  }
}
