package com.evveren;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evveren.app.VerificationManager;
import com.evveren.facebook.FacebookLogin;
import com.evveren.googleplus.GooglePlusLogin;
import com.evveren.model.CapsuleUserInfo;
import com.evveren.util.CapsuleUtil;
import com.google.android.gms.plus.GoogleSignInStandIn;
import com.google.android.gms.plus.model.people.Person;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer.User;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The account screens: log in, register, phone verification, password reset and change,
 * profile edit, log out, Google+ and Facebook login, each from its screen through the backend stand-in.
 */
public class AccountTest extends Harness {

	/**
	 * Runs after every test, so an account set with setSignedInAccount cannot let a later test's
	 * GooglePlusLogin succeed.
	 */
	@After
	public void noGoogleAccount() {
		GoogleSignInStandIn.setSignedInAccount(null, null);
	}

	@Test
	public void logInWithPhoneAndPasswordEntersApp() {
		String phone = newPhone();
		backend.addUser(phone, "secret", "Ann", true);
		LoginActivity login = submitLogin(phone, "secret");
		awaitStarted(login, MainActivity.class);
		// The token the app stored must map to the very User registered with this phone, not just
		// to some user.
		assertEquals(backend.usersByPhone.get(phone), backend.usersByToken.get(app().getAccessToken()));
		assertTrue(app().isAccountVerified());
		assertEquals("Ann", app().getUserInfo().firstName);
		// The login screen finishes once MainActivity is started, so back does not return to it.
		assertTrue(login.isFinishing());
	}

	@Test
	public void logInChecksFieldsAndRefusesWrongPassword() {
		String phone = newPhone();
		backend.addUser(phone, "secret", "Ann", true);
		// An id of only spaces counts as empty and is flagged on the id field.
		LoginActivity login = submitLogin("  ", "secret");
		assertEquals("Invalid Phone Number", error(login, R.id.textFieldEmail));
		type(login, R.id.textFieldEmail, phone);
		type(login, R.id.textFieldPassword, "");
		click(login, R.id.btnLogin);
		assertEquals("Password Field is Empty", error(login, R.id.textFieldPassword));
		type(login, R.id.textFieldPassword, "wrong");
		click(login, R.id.btnLogin);
		awaitToast("Invalid Login, Try Again!!");
		// After the refused login no screen is started and no token is stored.
		assertNull(nextStarted(login));
		assertNull(app().getAccessToken());
	}

	// Login without a phone -> phone dialog -> SMS code dialog, with resend, -> MainActivity
	@Test
	public void logInWithoutPhoneVerifiesPhoneBySms() {
		// The account can be found only by email, so the login succeeds but the app must still ask
		// for a phone.
		User user = userWithoutPhone("bo@example.com", "secret");
		LoginActivity login = submitLogin("bo@example.com", "secret");
		Dialog phoneDialog = awaitDialog(R.id.textFieldPhone);
		click(phoneDialog, R.id.btnVerifyPhone);
		assertEquals("Empty Field", error(phoneDialog, R.id.textFieldPhone));
		String phone = newPhone();
		type(phoneDialog, R.id.textFieldPhone, phone);
		click(phoneDialog, R.id.btnVerifyPhone);
		Dialog smsDialog = awaitDialog(R.id.textFieldSMSCode);
		// The phone dialog is dismissed when the code dialog opens, so getLatestDialog now returns
		// the code dialog.
		assertFalse(phoneDialog.isShowing());
		click(smsDialog, R.id.btnVerifySmsCode);
		assertEquals("Empty Field", error(smsDialog, R.id.textFieldSMSCode));
		// resend: the phone dialog again, and a new code
		String firstCode = backend.smsCodes.get(phone);
		click(smsDialog, R.id.textFieldResend);
		phoneDialog = awaitDialog(R.id.textFieldPhone);
		type(phoneDialog, R.id.textFieldPhone, phone);
		click(phoneDialog, R.id.btnVerifyPhone);
		smsDialog = awaitDialog(R.id.textFieldSMSCode);
		assertNotNull(firstCode);
		// The code is read again after the resend, so whatever the backend stored for the second
		// send is typed.
		type(smsDialog, R.id.textFieldSMSCode, backend.smsCodes.get(phone));
		click(smsDialog, R.id.btnVerifySmsCode);
		awaitStarted(login, MainActivity.class);
		// Verifying writes the phone onto the same User object, so the account that had none now
		// holds it.
		assertEquals(phone, user.phone);
		assertTrue(user.verified);
		assertTrue(app().isAccountVerified());
	}

	// A wrong SMS code is refused; skip enters the app unverified
	@Test
	public void wrongSmsCodeIsRefusedAndSkipEnters() {
		String phone = newPhone();
		// An unverified user with a phone goes straight to the SMS code dialog, with no phone
		// dialog first.
		backend.addUser(phone, "secret", "Cy", false);
		LoginActivity login = submitLogin(phone, "secret");
		Dialog smsDialog = awaitDialog(R.id.textFieldSMSCode);
		// Prefixing 0 always gives a code that differs from the real one.
		type(smsDialog, R.id.textFieldSMSCode, "0" + backend.smsCodes.get(phone));
		click(smsDialog, R.id.btnVerifySmsCode);
		// The expected toast is "Error " with a trailing space; awaitToast compares with equals,
		// so the space matters.
		awaitToast("Error ");
		assertFalse(backend.usersByPhone.get(phone).verified);
		assertNull(nextStarted(login));

		// A second login gives a new code dialog for the skip path.
		login = submitLogin(phone, "secret");
		smsDialog = awaitDialog(R.id.textFieldSMSCode);
		click(smsDialog, R.id.txtSkipNow);
		assertEquals(MainActivity.class.getName(), nextStarted(login).getComponent().getClassName());
		assertFalse(backend.usersByPhone.get(phone).verified);

		// On a host that set no listener, skip enters the app all the same.
		LoginActivity host = start(LoginActivity.class, null);
		// The code dialog is opened directly through VerificationManager, with no login before it.
		new VerificationManager(host).DialogSmsCode();
		click(awaitDialog(R.id.textFieldSMSCode), R.id.txtSkipNow);
		assertEquals(MainActivity.class.getName(), nextStarted(host).getComponent().getClassName());
		assertTrue(host.isFinishing());
	}

	@Test
	public void registerWithPickedCountryAndSmsCode() {
		RegisterActivity register = start(RegisterActivity.class, null);
		// Tapping the location field starts SelectLocationActivity; the test starts that screen
		// itself from the recorded intent.
		click(register, R.id.textFieldLocation);
		Intent pick = nextStarted(register);
		assertEquals(SelectLocationActivity.class.getName(), pick.getComponent().getClassName());
		SelectLocationActivity select = start(SelectLocationActivity.class, pick);
		ListView list = view(select, R.id.listview);
		// Position of Norway in the sorted list CapsuleUtil.getCountry returns; the click relies
		// on the select screen listing countries in that same order.
		int norway = CapsuleUtil.getCountry().indexOf("Norway");
		list.performItemClick(list.getAdapter().getView(norway, null, list), norway, norway);
		// Hands the select screen's result back to register; the field then shows the ISO code NO,
		// not the country name.
		shadowOf(register).receiveResult(pick, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
		assertEquals("NO", text(register, R.id.textFieldLocation));

		String phone = newPhone();
		type(register, R.id.textFirstName, "Ann Lee");
		type(register, R.id.textEmail, "ann.lee@example.com");
		type(register, R.id.textFieldPhone, phone);
		type(register, R.id.textFieldPassword, "secret");
		showPassword(register, R.id.checkboxShowPassword);
		click(register, R.id.btnRegister);
		// Registering swaps the form for the SMS code layout instead of leaving the screen.
		await(() -> view(register, R.id.smsCodeVerificationlayout).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, view(register, R.id.registerLayout).getVisibility());
		User user = backend.usersByPhone.get(phone);
		// The backend user gets the picked country code, and the whole typed name lands in
		// firstName.
		assertEquals("NO", user.countryCode);
		assertEquals("Ann Lee", user.firstName);
		assertEquals("secret", user.password);
		assertEquals("ann.lee@example.com", app().getUserInfo().primaryEmail);
		// Registered but unverified until the code is entered.
		assertFalse(user.verified);

		type(register, R.id.textFieldCode, backend.smsCodes.get(phone));
		click(register, R.id.btnVerifyCode);
		awaitStarted(register, MainActivity.class);
		assertTrue(user.verified);
		assertEquals(user, backend.usersByToken.get(app().getAccessToken()));
	}

	@Test
	public void registerChecksFieldsRefusesTakenPhoneAndSkips() {
		String taken = newPhone();
		backend.addUser(taken, "secret", "Old", true);
		RegisterActivity register = start(RegisterActivity.class, null);
		// On an empty form the first name is checked first.
		click(register, R.id.btnRegister);
		assertEquals("Empty Field", error(register, R.id.textFirstName));
		type(register, R.id.textFirstName, "Ann");
		type(register, R.id.textEmail, "ann@example.com");
		type(register, R.id.textFieldPhone, taken);
		type(register, R.id.textFieldPassword, "secret");
		click(register, R.id.btnRegister);
		// A one-word name is refused; the field needs a first and a last name.
		assertEquals("Enter Full Name", error(register, R.id.textFirstName));
		type(register, R.id.textFirstName, "Ann Lee");
		click(register, R.id.btnRegister);
		// The backend refuses a phone already registered; the form stays up and the old user keeps
		// its name.
		awaitToast("This phone number is already registered");
		assertEquals(View.VISIBLE, view(register, R.id.registerLayout).getVisibility());
		assertEquals("Old", backend.usersByPhone.get(taken).firstName);

		// The skip link is shown on the form itself and enters MainActivity without an account.
		assertTrue(view(register, R.id.txtSkipNow).isShown());
		click(register, R.id.txtSkipNow);
		assertEquals(MainActivity.class.getName(), nextStarted(register).getComponent().getClassName());
	}

	@Test
	public void forgotPasswordSendsCodeAndResets() {
		String phone = newPhone();
		backend.addUser(phone, "secret", "Di", true);
		LoginActivity login = start(LoginActivity.class, null);
		click(login, R.id.txtForgotPassword);
		Dialog phoneDialog = awaitDialog(R.id.textFieldPhone);
		// The phone dialog is reused for the reset, with its message changed.
		assertEquals("A reset code will be sent to \nyour phone", text(phoneDialog, R.id.txtMeassage));
		type(phoneDialog, R.id.textFieldPhone, phone);
		click(phoneDialog, R.id.btnVerifyPhone);
		// Submitting the phone makes the backend store a reset code and the login screen start
		// ResetPasswordActivity.
		Intent reset = awaitStarted(login, ResetPasswordActivity.class);
		assertNotNull(backend.resetCodes.get(phone));

		ResetPasswordActivity screen = start(ResetPasswordActivity.class, reset);
		// The reset screen shows the phone entered in the dialog.
		assertEquals(phone, text(screen, R.id.textFieldEmail));
		type(screen, R.id.textFieldResetCode, backend.resetCodes.get(phone));
		type(screen, R.id.textFieldPassword, "renewed");
		showPassword(screen, R.id.checkBoxShowPassword);
		click(screen, R.id.btnChangePassword);
		// The screen finishes only once the backend accepts the new password.
		await(screen::isFinishing);
		assertEquals("renewed", backend.usersByPhone.get(phone).password);
	}

	@Test
	public void resetRefusesEmptyAndWrongCode() {
		String phone = newPhone();
		backend.addUser(phone, "secret", "Di", true);
		// A known code is planted, so the code typed below is surely wrong.
		backend.resetCodes.put(phone, "4321");
		// The phone is set on the app, since the screen is started with no intent.
		app().setUserPhoneNumber(phone);
		ResetPasswordActivity screen = start(ResetPasswordActivity.class, null);
		type(screen, R.id.textFieldPassword, "renewed");
		click(screen, R.id.btnChangePassword);
		assertEquals("Required Field", error(screen, R.id.textFieldResetCode));
		type(screen, R.id.textFieldResetCode, "1234");
		click(screen, R.id.btnChangePassword);
		awaitToast("Error");
		assertFalse(screen.isFinishing());
		assertEquals("secret", backend.usersByPhone.get(phone).password);
	}

	@Test
	public void changePasswordFromProfile() {
		User user = backend.usersByToken.get(logIn("Ed"));
		UserProfileActivity profile = start(UserProfileActivity.class, null);
		click(profile, R.id.txtChangePassword);
		ChangePasswordActivity screen = start(ChangePasswordActivity.class, nextStarted(profile));
		type(screen, R.id.textFieldEmail, user.phone);
		// On this screen textFieldResetCode takes the current password; users made by logIn have
		// the password secret, as the refused change in the next test confirms.
		type(screen, R.id.textFieldResetCode, "secret");
		type(screen, R.id.textFieldPassword, "fresh");
		showPassword(screen, R.id.checkboxShowPassword);
		click(screen, R.id.btnChangePassword);
		await(screen::isFinishing);
		assertEquals("fresh", user.password);
	}

	@Test
	public void changePasswordRefusesEmptyAndWrongCurrentPassword() {
		User user = backend.usersByToken.get(logIn("Ed"));
		ChangePasswordActivity screen = start(ChangePasswordActivity.class, null);
		type(screen, R.id.textFieldEmail, user.phone);
		type(screen, R.id.textFieldPassword, "fresh");
		click(screen, R.id.btnChangePassword);
		assertEquals("Required Field", error(screen, R.id.textFieldResetCode));
		type(screen, R.id.textFieldResetCode, "guess");
		click(screen, R.id.btnChangePassword);
		awaitToast("The current password is wrong");
		assertFalse(screen.isFinishing());
		assertEquals("secret", user.password);
	}

	@Test
	public void editProfileFromProfile() {
		User user = backend.usersByToken.get(logIn("Flo"));
		// The cached info is edited and stored back, so the edit screen opens filled with these
		// values.
		CapsuleUserInfo info = app().getUserInfo();
		info.firstName = "Flo";
		info.primaryEmail = "flo@example.com";
		app().setCapsuleUserInfo(info);
		UserProfileActivity profile = start(UserProfileActivity.class, null);
		click(profile, R.id.fontIconEdit);
		EditProfileActivity screen = start(EditProfileActivity.class, nextStarted(profile));
		assertEquals("Flo", text(screen, R.id.textFirstName));
		assertEquals("flo@example.com", text(screen, R.id.textFieldEmail));
		type(screen, R.id.textFieldlastName, "Moss");
		type(screen, R.id.textFieldEmail, "moss@example.com");
		click(screen, R.id.btnUpdate);
		await(screen::isFinishing);
		// Both the backend user and the app's cached info must hold the new values.
		assertEquals("Moss", user.lastName);
		assertEquals("moss@example.com", user.email);
		assertEquals("Moss", app().getUserInfo().lastName);
		assertEquals("moss@example.com", app().getUserInfo().primaryEmail);
	}

	@Test
	public void editProfileChecksNamesAndEmail() {
		User user = backend.usersByToken.get(logIn("Flo"));
		EditProfileActivity screen = start(EditProfileActivity.class, null);
		click(screen, R.id.btnUpdate);
		assertEquals("Required Field", error(screen, R.id.textFirstName));
		type(screen, R.id.textFirstName, "Flo");
		click(screen, R.id.btnUpdate);
		assertEquals("Required Field", error(screen, R.id.textFieldlastName));
		type(screen, R.id.textFieldlastName, "Moss");
		type(screen, R.id.textFieldEmail, "flo@");
		click(screen, R.id.btnUpdate);
		// The invalid email is flagged only after both names pass.
		assertEquals("Invalid Email", error(screen, R.id.textFieldEmail));
		// The backend last name is still empty, so none of the refused updates reached it.
		assertEquals("", user.lastName);
		assertFalse(screen.isFinishing());
	}

	// The profile shows the name; log out clears the token and the caches
	@Test
	public void logOutClearsTokenAndCaches() {
		String token = logIn("Gus");
		CapsuleUserInfo info = app().getUserInfo();
		info.firstName = "Gus";
		info.lastName = "Hale";
		app().setCapsuleUserInfo(info);
		app().setCameraTutorial(false);
		// the feed and capsule caches, filled as RecentFragment and MyCapsuleFragment fill them
		app().getSharedPreferences("MessageCache", Context.MODE_PRIVATE).edit().putString(token, "{}").commit();
		app().getSharedPreferences("mycapsulecache", Context.MODE_PRIVATE).edit().putString(token, "{}").commit();
		UserProfileActivity profile = start(UserProfileActivity.class, null);
		assertEquals("Gus Hale", text(profile, R.id.txtUserName));
		// btnRight on the profile logs out, which ends on SplashActivity.
		click(profile, R.id.btnRight);
		awaitStarted(profile, SplashActivity.class);
		assertNull(app().getAccessToken());
		// The token is removed on the backend too, not only forgotten by the app.
		assertFalse(backend.usersByToken.containsKey(token));
		assertTrue(app().getSharedPreferences("MessageCache", Context.MODE_PRIVATE).getAll().isEmpty());
		assertTrue(app().getSharedPreferences("mycapsulecache", Context.MODE_PRIVATE).getAll().isEmpty());
		// logged out, the launcher goes to the splash screen
		Activity first = start(FirstScreenActivity.class, null);
		assertEquals(SplashActivity.class.getName(), nextStarted(first).getComponent().getClassName());
	}

	@Test
	public void googlePlusLoginWithAccountEntersApp() {
		String phone = newPhone();
		backend.addUser(phone, "secret", "Hal", true);
		// The Google account's email equals this user's; the test expects the backend to find the
		// user by it.
		backend.usersByPhone.get(phone).email = "hal@example.com";
		GoogleSignInStandIn.setSignedInAccount(person("g-1", "Hal"), "hal@example.com");
		LoginActivity login = start(LoginActivity.class, null);
		Intent result = googlePlusResult(login);
		assertTrue(result.getBooleanExtra("success", false));
		awaitStarted(login, MainActivity.class);
		assertEquals(backend.usersByPhone.get(phone), backend.usersByToken.get(app().getAccessToken()));
	}

	@Test
	public void googlePlusLoginFailuresShowInvalidLogin() {
		LoginActivity login = start(LoginActivity.class, null);
		// The default true makes a missing extra fail the check, so the extra must be present and
		// false.
		assertFalse(googlePlusResult(login).getBooleanExtra("success", true));
		awaitToast("Invalid Login, Try Again!!");
		// an account the backend refuses (no email) fails the same way
		GoogleSignInStandIn.setSignedInAccount(person("g-2", "Ivy"), "");
		// Clears the latest toast, so the next awaitToast cannot pass on the first failure's
		// toast.
		ShadowToast.reset();
		assertFalse(googlePlusResult(login).getBooleanExtra("success", true));
		awaitToast("Invalid Login, Try Again!!");
		assertNull(nextStarted(login));
		assertNull(app().getAccessToken());
	}

	@Test
	public void facebookLoginReachesSdkThenLogsInWithToken() {
		// no Play services on this host: the SDK's advertising-id lookup can't bind
		shadowOf(app()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
		LoginActivity login = start(LoginActivity.class, null);
		click(login, R.id.btnFacebookLogin);
		Intent facebook = nextStarted(login);
		assertEquals(FacebookLogin.class.getName(), facebook.getComponent().getClassName());
		// FacebookLogin hands over to the SDK's own activity at once.
		FacebookLogin sdk = start(FacebookLogin.class, facebook);
		assertEquals("com.facebook.FacebookActivity", nextStarted(sdk).getComponent().getClassName());

		// Facebook can't be reached: hand back the result FacebookLogin gives on the SDK's success
		shadowOf(login).receiveResult(facebook, Activity.RESULT_OK, new Intent().putExtra("token", "fb-token-1"));
		// With the Facebook token, login gets a backend session, then asks for a phone because
		// this user has none.
		Dialog phoneDialog = awaitDialog(R.id.textFieldPhone);
		// The backend made or found a user for this Facebook token, and it is the one the app's
		// token maps to.
		User user = backend.usersByFacebookToken.get("fb-token-1");
		assertEquals(user, backend.usersByToken.get(app().getAccessToken()));
		String phone = newPhone();
		type(phoneDialog, R.id.textFieldPhone, phone);
		click(phoneDialog, R.id.btnVerifyPhone);
		Dialog smsDialog = awaitDialog(R.id.textFieldSMSCode);
		type(smsDialog, R.id.textFieldSMSCode, backend.smsCodes.get(phone));
		click(smsDialog, R.id.btnVerifySmsCode);
		awaitStarted(login, MainActivity.class);
		assertTrue(user.verified);
		assertTrue(app().isAccountVerified());
	}

	// ---- helpers ----

	private static LoginActivity submitLogin(String id, String password) {
		// Each call starts a new LoginActivity, so state from an earlier login screen does not
		// carry over.
		LoginActivity login = start(LoginActivity.class, null);
		type(login, R.id.textFieldEmail, id);
		type(login, R.id.textFieldPassword, password);
		click(login, R.id.btnLogin);
		return login;
	}

	/** Clicks btnGooglePlusLogin, runs the GooglePlusLogin it starts and hands its result back. */
	private static Intent googlePlusResult(LoginActivity login) {
		click(login, R.id.btnGooglePlusLogin);
		Intent intent = nextStarted(login);
		GooglePlusLogin google = start(GooglePlusLogin.class, intent);
		await(google::isFinishing);
		// GooglePlusLogin returns RESULT_OK on failure too; success shows only in the extra.
		assertEquals(Activity.RESULT_OK, shadowOf(google).getResultCode());
		Intent result = shadowOf(google).getResultIntent();
		shadowOf(login).receiveResult(intent, Activity.RESULT_OK, result);
		return result;
	}

	private static User userWithoutPhone(String email, String password) {
		// addUser registers by phone; the phone is then removed from usersByPhone and from the
		// user, leaving an email-only account.
		String phone = newPhone();
		User user = backend.usersByToken.get(backend.addUser(phone, password, "Bo", false));
		backend.usersByPhone.remove(phone);
		user.phone = null;
		user.email = email;
		return user;
	}

	private static Person person(String id, String name) {
		// A Person answering only an id and a display name.
		return new Person() {
			@Override
			public String getId() {
				return id;
			}

			@Override
			public String getDisplayName() {
				return name;
			}
		};
	}

	/** Waits until the activity starts one of type and returns its intent. */
	private static Intent awaitStarted(Activity activity, Class<? extends Activity> type) {
		// Waits for any start, then checks its type, so a wrong screen fails the assertion instead
		// of the wait.
		await(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent next = nextStarted(activity);
		assertEquals(type.getName(), next.getComponent().getClassName());
		return next;
	}

	/** Waits for a showing dialog that holds the view id. */
	private static Dialog awaitDialog(int id) {
		// All three checks are needed: a dismissed dialog, or an earlier dialog without the view,
		// such as the phone dialog while the code dialog is awaited, must not match.
		await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(id) != null);
		return ShadowDialog.getLatestDialog();
	}

	private static void awaitToast(String text) {
		await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	private static void type(Activity activity, int id, String text) {
		((TextView) view(activity, id)).setText(text);
	}

	private static void type(Dialog dialog, int id, String text) {
		((TextView) dialog.findViewById(id)).setText(text);
	}

	private static void click(Activity activity, int id) {
		view(activity, id).performClick();
		await(() -> true);
	}

	private static void click(Dialog dialog, int id) {
		dialog.findViewById(id).performClick();
		await(() -> true);
	}

	/** Ticks the screen's show-password box: the password field shows its text as text. */
	private static void showPassword(Activity activity, int box) {
		click(activity, box);
		// The password field must be plain visible text: TYPE_CLASS_TEXT combined with the
		// visible-password variation.
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
				((TextView) view(activity, R.id.textFieldPassword)).getInputType());
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private static String error(Activity activity, int id) {
		// String.valueOf turns a missing error into the text "null", so a field without an error
		// fails the equals checks instead of throwing.
		return String.valueOf(((TextView) view(activity, id)).getError());
	}

	private static String error(Dialog dialog, int id) {
		return String.valueOf(((TextView) dialog.findViewById(id)).getError());
	}
}
