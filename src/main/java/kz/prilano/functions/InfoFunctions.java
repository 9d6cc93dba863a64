/*
 * Turns library error messages into English, Russian or KZ-marked Russian text, and lists the
 * revocation reason codes or their names. locale 0 picks the English column, 1 the Russian column,
 * and 2 the Russian text with "KZ " in front. getReadableInfo compares the start of the message
 * with the rows of MESSAGES in order and keeps whatever follows the matched prefix. A tail
 * separated by ". " is translated recursively. A message that matches no row is returned
 * unchanged.
 */
package kz.prilano.functions;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class InfoFunctions {

	// English message prefix thrown by the library, readable EN text, RU text (KZ is "KZ " + RU)
	private static final String[][] MESSAGES = new String[][]{
			{"Wrong password", "Wrong password", "Неверный пароль"},
			{"Profile not found", "Profile not found", "Профиль не найден"},
			{"Profile already exists", "Profile already exists", "Профиль уже существует"},
			{"Key not found", "Key not found", "Ключ не найден"},
			{"Certificate not found", "Certificate not found", "Сертификат не найден"},
			{"Certificate expired", "Certificate has expired", "Срок действия сертификата истёк"},
			{"Certificate not yet valid", "Certificate is not yet valid", "Срок действия сертификата ещё не наступил"},
			{"File not found", "File not found", "Файл не найден"},
			{"Cannot read file", "Cannot read file", "Не удалось прочитать файл"},
			{"Cannot create file", "Cannot create file", "Не удалось создать файл"},
			{"Illegal argument", "Illegal argument", "Недопустимый аргумент"},
			{"Wrong locale type", "Wrong locale type", "Неверный тип локали"},
			{"Bad certificate", "Invalid certificate", "Некорректный сертификат"},
			{"Not a GOST certificate", "Not a GOST certificate", "Сертификат не является сертификатом ГОСТ"},
			{"Bad signature data", "Invalid signature data", "Некорректные данные подписи"},
			{"Reply does not match the key", "Reply does not match the key", "Ответ не соответствует ключу"},
			{"No key store location given", "No key store location given", "Не указано расположение хранилища ключей"}
	};

	/**
	 * Column 0 is empty; this row is used only for a null or empty message.
	 */
	private static final String[] UNKNOWN_ERROR = new String[]{"", "Unknown error", "Неизвестная ошибка"};

	// RFC 5280 CRLReason codes (7 is not used) with EN and RU names
	private static final String[][] REVOKE_REASONS = new String[][]{
			{"0", "Unspecified", "Причина не указана"},
			{"1", "Key compromise", "Компрометация ключа"},
			{"2", "CA compromise", "Компрометация ключа УЦ"},
			{"3", "Affiliation changed", "Изменение принадлежности"},
			{"4", "Superseded", "Сертификат заменён"},
			{"5", "Cessation of operation", "Прекращение деятельности"},
			{"6", "Certificate hold", "Приостановление действия сертификата"},
			{"8", "Remove from CRL", "Удаление из СОС"},
			{"9", "Privilege withdrawn", "Отзыв привилегий"},
			{"10", "AA compromise", "Компрометация ключа центра атрибутов"}
	};

	public String getReadableInfo(String message, int locale) {
		// The locale is checked before the message, so a bad locale fails even when the message is
		// empty.
		if (locale < 0 || locale > 2) {
			throw new IllegalArgumentException("Wrong locale type. Illegal argument: " + locale);
		}
		if (message == null || message.length() == 0) {
			return text(UNKNOWN_ERROR, locale);
		}
		for (String[] row : MESSAGES) {
			String key = row[0];
			if (message.startsWith(key)) {
				String rest = message.substring(key.length());
				// The prefix must end at a word boundary. "Key not found: x" matches "Key not
				// found", but "Wrong passwords" does not match "Wrong password", because the
				// letter "s" follows; the later rows are then tried.
				if (rest.length() == 0 || !Character.isLetterOrDigit(rest.charAt(0))) {
					// "Key. Other key: x" is translated in both parts, with one KZ mark
					if (rest.startsWith(". ")) {
						// With locale 2 the tail is translated with locale 1, so only the first
						// part gets the mark. For example, "Wrong locale type. Illegal argument:
						// 5" becomes "KZ Неверный тип локали. Недопустимый аргумент: 5".
						rest = ". " + getReadableInfo(rest.substring(2), locale == 2 ? 1 : locale);
					}
					return text(row, locale) + rest;
				}
			}
		}
		return message;
	}

	public List<String> getRevokeReasons(int infoVariantIndex) {
		// This overload uses locale 0, the English names.
		return getRevokeReasons(infoVariantIndex, 0);
	}

	public List<String> getRevokeReasons(int infoVariantIndex, int locale) {
		if (infoVariantIndex < 0 || infoVariantIndex > 1) {
			throw new IllegalArgumentException("Illegal argument: " + infoVariantIndex);
		}
		if (locale < 0 || locale > 2) {
			throw new IllegalArgumentException("Illegal argument: " + locale);
		}
		List<String> result = new ArrayList<String>();
		for (String[] reason : REVOKE_REASONS) {
			// infoVariantIndex 0 gives the code strings ("0", "1", …, "10", with no "7"); 1 gives
			// the localized names.
			result.add(infoVariantIndex == 0 ? reason[0] : text(reason, locale));
		}
		return result;
	}

	public Map getAvailableCharsets() {
		// The platform returns a map sorted by canonical charset name.
		return Charset.availableCharsets();
	}

	private static String text(String[] row, int locale) {
		switch (locale) {
			case 0:
				return row[1];
			case 1:
				return row[2];
			default:
				// Reached only for locale 2, because both public callers reject values outside 0
				// to 2.
				return "KZ " + row[2];
		}
	}
}
