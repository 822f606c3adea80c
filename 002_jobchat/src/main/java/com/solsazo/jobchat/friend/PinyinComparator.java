/*
 * Orders users by their one-letter group: any A-Z group comes before any other value, and groups
 * of the same kind compare with String.compareTo, so "A" < "Z" < "#". Collections.sort is stable,
 * so users in one group keep the order they arrived in.
 */
package com.solsazo.jobchat.friend;

import java.util.Comparator;

import com.solsazo.jobchat.dao.User;

/**
 * 按拼音首字母（User.getSortLetters）排序：A-Z 在前，"#" 等非字母的排在最后。
 */
public class PinyinComparator implements Comparator<User> {

	@Override
	public int compare(User lhs, User rhs) {
		// Sort letters must be set first, since calling matches on a null value throws.
		boolean lhsLetter = lhs.getSortLetters().matches("[A-Z]");
		boolean rhsLetter = rhs.getSortLetters().matches("[A-Z]");
		if (lhsLetter != rhsLetter) {
			return lhsLetter ? -1 : 1;
		}
		return lhs.getSortLetters().compareTo(rhs.getSortLetters());
	}
}
