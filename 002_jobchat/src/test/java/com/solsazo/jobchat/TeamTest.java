package com.solsazo.jobchat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.solsazo.jobchat.activity.ContactsActivity;
import com.solsazo.jobchat.activity.MainActivity;
import com.solsazo.jobchat.activity.TemActivity;
import com.solsazo.jobchat.dao.User;
import com.solsazo.jobchat.standin.Store;
import com.solsazo.jobchat.view.UserGridView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * Team settings from the Me page: the team's name and managers, renaming it, and new managers
 * saved on back.
 */
public class TeamTest extends AppTestCase {

	@Test
	public void renamesTheTeamAndSavesNewManagersOnBack() {
		Store.User me = addUser("Team Owner");
		Store.User colleague = server.getStore().addUser(null, null, "secret1", "Colleague", me.companyId);
		Store.Team team = server.getStore().getTeam(me.companyId);
		team.managerIds.add(me.id);

		MainActivity main = logIn(me.email, "secret1");
		main.findViewById(R.id.layout_me).performClick();
		idle();
		main.findViewById(R.id.me_approve).performClick();
		TemActivity tem = openStarted(TemActivity.class);
		TextView name = (TextView) tem.findViewById(R.id.tem_name);
		waitUntil("the team", () -> "Team Owner".equals(name.getText().toString())
				&& ((UserGridView) tem.findViewById(R.id.tem_managers)).getAdapter().getCount() == 1);

		name.performClick();
		Dialog input = ShadowDialog.getLatestDialog();
		((EditText) input.findViewById(R.id.input)).setText("Bridge Builders");
		input.findViewById(R.id.btn_ok).performClick();
		waitUntil("the new name", () -> "Bridge Builders".equals(team.name)
				&& "Bridge Builders".equals(name.getText().toString()));

		tem.findViewById(R.id.tem_addManger).performClick();
		Intent picker = shadowOf(app).getNextStartedActivity();
		assertEquals(ContactsActivity.class.getName(), picker.getComponent().getClassName());
		List<User> picked = new ArrayList<User>();
		picked.add(new User(colleague.id, colleague.realName, ""));
		shadowOf(tem).receiveResult(picker, 1000, new Intent().putExtra("check_users", (ArrayList<User>) picked));
		tem.onBackPressed();
		waitUntil("the managers saved", tem::isFinishing);
		assertEquals(List.of(me.id, colleague.id), team.managerIds);
	}
}
