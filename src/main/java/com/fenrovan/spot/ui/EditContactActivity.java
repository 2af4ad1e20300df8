/*
 * Shows an editable form for a contact's first name, last name, email and phone, prefilled from
 * the launching intent's extras, and hands the values back to the caller as an activity result.
 * The Save menu item runs save(), which rejects a bad email or phone with a toast and keeps the
 * screen open. Otherwise it returns RESULT_OK with the values under the same SpotConstants keys
 * used for input, while Up returns RESULT_CANCELED with no data.
 */
package com.fenrovan.spot.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.fenrovan.spot.R;
import com.fenrovan.spot.SpotConstants;
import com.fenrovan.util.MenuUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EditContactActivity extends AppCompatActivity {
  private static final String emailRegex = "^\\s*([a-zA-Z0-9%_.+\\-]+)@([a-zA-Z0-9.\\-]+?\\.[a-zA-Z]{2,6})\\s*$";

  private EditText editFirstNameText;
  private EditText editLastNameText;
  private EditText editEmailText;
  private EditText editPhoneText;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_edit_contact);

    editFirstNameText = (EditText) findViewById(R.id.edit_first_name_text);
    editLastNameText = (EditText) findViewById(R.id.edit_last_name_text);
    editEmailText = (EditText) findViewById(R.id.edit_email_text);
    editPhoneText = (EditText) findViewById(R.id.edit_phone_text);

    // With no extras every field starts empty.
    Bundle extras = getIntent().getExtras();
    if (extras != null) {
      editFirstNameText.setText(extras.getString(SpotConstants.CONTACT_FIRST_NAME));
      editLastNameText.setText(extras.getString(SpotConstants.CONTACT_LAST_NAME));
      editEmailText.setText(extras.getString(SpotConstants.CONTACT_EMAIL));
      editPhoneText.setText(extras.getString(SpotConstants.CONTACT_PHONE));
    }

    Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
    myToolbar.setLogo(R.drawable.branding_logo);
    myToolbar.setLogoDescription(R.string.app_name);
    setSupportActionBar(myToolbar);

    final ActionBar ab = getSupportActionBar();
    ab.setDisplayShowTitleEnabled(true);
    ab.setDisplayHomeAsUpEnabled(true);
    ab.setDisplayUseLogoEnabled(false);
    ab.setTitle(getString(R.string.label_edit_contact_info));
  }

  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    // Because this listener handles the click, onOptionsItemSelected is not called for Save.
    menu.add("Save").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem item) {
        save();
        return true; // consume
      }
    }).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    // Hackaroni...
    MenuUtil.setMenuTextColor(menu, getResources().getColor(R.color.spot_options_menu_text_color));
    return true;
  }

  public void save() {
    String firstName = editFirstNameText.getText().toString();
    String lastName = editLastNameText.getText().toString();
    String email = editEmailText.getText().toString();
    String phone = editPhoneText.getText().toString();

    if (!isFirstNameValid(firstName)) return;

    if (!isLastNameValid(lastName)) return;

    // The trimmed email is what gets returned; an empty or all-space entry skips validation and
    // comes back as an empty string, so email is optional.
    if (email != null) email = email.trim();
    if (email != null && email.trim().length() > 0 && !isEmailValid(email)) {
      Toast.makeText(this, getString(R.string.message_invalid_email), Toast.LENGTH_LONG).show();
      return;
    }

    // Phone follows the same rule: trimmed, optional when empty, returned trimmed.
    if (phone != null) phone = phone.trim();
    if (phone != null && phone.trim().length() > 0 && !isPhoneValid(phone)) {
      Toast.makeText(this, getString(R.string.message_invalid_phone), Toast.LENGTH_LONG).show();
      return;
    }

    Intent data = new Intent();
    // Names are re-read from the fields and sent untrimmed, unlike email and phone.
    data.putExtra(SpotConstants.CONTACT_FIRST_NAME, editFirstNameText.getText().toString());
    data.putExtra(SpotConstants.CONTACT_LAST_NAME, editLastNameText.getText().toString());
    data.putExtra(SpotConstants.CONTACT_EMAIL, email);
    data.putExtra(SpotConstants.CONTACT_PHONE, phone);
    setResult(RESULT_OK, data);
    finish();
  }

  private boolean isFirstNameValid(String firstName) {
    // @todo
    return true;
  }

  private boolean isLastNameValid(String lastName) {
    // @todo
    return true;
  }

  public static boolean isPhoneValid(String phone) {
    // @todo
    return true;
  }

  public static boolean isEmailValid(String email) {
    // The whole string must match, so any other text beside the address fails.
    Pattern emailPattern = Pattern.compile(emailRegex);
    Matcher matcher = emailPattern.matcher(email);
    return matcher.matches();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Only Up is handled; true is returned for every item.
    switch (item.getItemId()) {
      case android.R.id.home:
        setResult(RESULT_CANCELED);
        finish();
        break;
    }
    return true;
  }
}
