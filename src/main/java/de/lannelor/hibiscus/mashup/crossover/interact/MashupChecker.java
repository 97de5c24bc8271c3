/*
 * Maps an account to the handler that fetches or transfers for it. Four registries are each built
 * on first request and then kept in static fields: institute option classes, PIN/TAN fetch
 * handlers, API fetch handlers and transfer handlers. Every caller therefore shares the same
 * handler instances. getWebSyncAbruf and getWebSyncTransfer scan these lists through
 * getMatchingWebSyncAbruf and return the first handler whose isSupported accepts the account,
 * which makes list order the order of priority.
 */
package de.lannelor.hibiscus.mashup.crossover.interact;

import de.willuhn.jameica.hbci.rmi.Konto;
import de.willuhn.util.ApplicationException;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

public class MashupChecker {
	/**
	 * Holds option classes, not instances. It stays null until getWebSyncInstituteParameter first
	 * runs.
	 */
	private static List<Class<?>> WebSyncInstitutParameters = null;
	/**
	 * Each handler list is created once and reused for every account, so any state a handler keeps
	 * carries over from one account to the next.
	 */
	private static List<KontoSyncHandler> PinTanWebCollectors = null;
	private static List<KontoSyncHandler> ApiWebCollectors = null;
	private static List<KontoSyncHandler> PinTanWebTransfers = null;

	/**
	 * Returns the same list object on every call after the first, so a change made by one caller
	 * is seen by all. Its 33 entries are not aligned by index with the 26 PIN/TAN collectors. For
	 * example, paypal's options class is listed here, but its handler sits in the API list.
	 */
	public static List<Class<?>> getWebSyncInstituteParameter() {
		if (WebSyncInstitutParameters == null) {
			WebSyncInstitutParameters = new ArrayList<Class<?>>();
			// Some packages add more than one options class: lbb three, advanziabank three,
			// volkswagenfinancialservices four and bwbank two. Each of these packages has a single
			// class among the transfer handlers or none, so option entries cannot be paired with
			// handlers by counting.
			WebSyncInstitutParameters.add(de.lannelor.finance.websync.institute.lbb.InstitutOptions_ADACVisa.class);
			WebSyncInstitutParameters.add(de.lannelor.finance.websync.institute.advanziabank.InstitutOptions.class);
			WebSyncInstitutParameters.add(de.lannelor.finance.websync.institute.akbank.InstitutOptions.class);
			WebSyncInstitutParameters.add(de.lannelor.finance.websync.institute.lbb.InstitutOptions_AmazonVisa.class);
			WebSyncInstitutParameters.add(de.lannelor.finance.websync.institute.americanexpress.InstitutOptions.class);
			WebSyncInstitutParameters.add(de.lannelor.finance.websync.institute.volkswagenfinancialservices.InstitutOptions_AudiBank.class);
			WebSyncInstitutParameters.add(de.lannelor.finance.websync.institute.bankofscotland.InstitutOptions.class);
			WebSyncInstitutParameters.add(de.lannelor.finance.websync.institute.barclays.InstitutOptions_Tg.class);
			WebSyncInstitutParameters.add(de.lannelor.finance.websync.institute.crediteuropebank.InstitutOptions.class);
			WebSyncInstitutParameters.add(de.lannelor.finance.websync.institute.dabbnpparibas.InstitutOptions.class);
			WebSyncInstitutParameters.add(de.lannelor.finance.websync.institute.dkbvisa.InstitutOptions.class);
			WebSyncInstitutParameters.add(de.lannelor.finance.websync.institute.fidorbank.InstitutOptions.class);
			WebSyncInstitutParameters.add(de.lannelor.finance.websync.institute.hanseaticbank.InstitutOptions.class);
			WebSyncInstitutParameters.add(de.lannelor.finance.websync.institute.advanziabank.InstitutOptions_free.class);
			WebSyncInstitutParameters.add(de.lannelor.finance.websync.institute.advanziabank.InstitutOptions_gebuehrenfrei.class);
			WebSyncInstitutParameters.add(de.lannelor.finance.websync.institute.ikanobank.InstitutOptions.class);
			WebSyncInstitutParameters.add(de.lannelor.finance.websync.institute.ingdiba.InstitutOptions.class);
			WebSyncInstitutParameters.add(de.lannelor.finance.websync.institute.lbb.InstitutOptions_LBBVisa.class);
			WebSyncInstitutParameters.add(de.lannelor.finance.websync.institute.leaseplanbank.InstitutOptions.class);
			WebSyncInstitutParameters.add(de.lannelor.finance.websync.institute.mercedesbenzbank.InstitutOptions.class);
			WebSyncInstitutParameters.add(de.lannelor.finance.websync.institute.bwbank.InstitutOptions_MercedesCard.class);
			WebSyncInstitutParameters.add(de.lannelor.finance.websync.institute.milesandmore.InstitutOptions.class);
			WebSyncInstitutParameters.add(de.lannelor.finance.websync.institute.n26.InstitutOptions.class);
			WebSyncInstitutParameters.add(de.lannelor.finance.websync.institute.openbank.InstitutOptions.class);
			WebSyncInstitutParameters.add(de.lannelor.finance.websync.institute.bwbank.InstitutOptions_PAYBACKVisa.class);
			WebSyncInstitutParameters.add(de.lannelor.finance.websync.institute.paypal.InstitutOptions.class);
			WebSyncInstitutParameters.add(de.lannelor.finance.websync.institute.postbanktask.InstitutOptions.class);
			WebSyncInstitutParameters.add(de.lannelor.finance.websync.institute.santanderconsumerbank.InstitutOptions.class);
			WebSyncInstitutParameters.add(de.lannelor.finance.websync.institute.tfbank.InstitutOptions.class);
			WebSyncInstitutParameters.add(de.lannelor.finance.websync.institute.volkswagenfinancialservices.InstitutOptions_SeatBank.class);
			WebSyncInstitutParameters.add(de.lannelor.finance.websync.institute.volkswagenfinancialservices.InstitutOptions_SkodaBank.class);
			WebSyncInstitutParameters.add(de.lannelor.finance.websync.institute.volkswagenfinancialservices.InstitutOptions_VolkswagenBank.class);
			WebSyncInstitutParameters.add(de.lannelor.finance.websync.institute.weltsparen.InstitutOptions.class);
		}
		return WebSyncInstitutParameters;
	}

	/**
	 * 26 handlers, searched first by getWebSyncAbruf. An earlier entry wins over any later one
	 * that also accepts the account.
	 */
	public static List<KontoSyncHandler> getPinTanWebSyncCollectors() {
		if (PinTanWebCollectors == null) {
			PinTanWebCollectors = new ArrayList<KontoSyncHandler>();
			// advanziabank and barclays each list a _Kk and a _Tg collector next to each other.
			// For an account that both accept, the first of the pair is returned.
			PinTanWebCollectors.add(new de.lannelor.hibiscus.mashup.crossover.websync.institute.advanziabank.Collector_Kk());
			PinTanWebCollectors.add(new de.lannelor.hibiscus.mashup.crossover.websync.institute.advanziabank.Collector_Tg());
			PinTanWebCollectors.add(new de.lannelor.hibiscus.mashup.crossover.websync.institute.akbank.Collector());
			PinTanWebCollectors.add(new de.lannelor.hibiscus.mashup.crossover.websync.institute.americanexpress.Collector());
			PinTanWebCollectors.add(new de.lannelor.hibiscus.mashup.crossover.websync.institute.bankofscotland.Collector());
			PinTanWebCollectors.add(new de.lannelor.hibiscus.mashup.crossover.websync.institute.barclays.Collector_Kk());
			PinTanWebCollectors.add(new de.lannelor.hibiscus.mashup.crossover.websync.institute.barclays.Collector_Tg());
			PinTanWebCollectors.add(new de.lannelor.hibiscus.mashup.crossover.websync.institute.crediteuropebank.Collector());
			PinTanWebCollectors.add(new de.lannelor.hibiscus.mashup.crossover.websync.institute.dabbnpparibas.Collector());
			PinTanWebCollectors.add(new de.lannelor.hibiscus.mashup.crossover.websync.institute.dkbvisa.Collector());
			PinTanWebCollectors.add(new de.lannelor.hibiscus.mashup.crossover.websync.institute.fidorbank.Collector());
			PinTanWebCollectors.add(new de.lannelor.hibiscus.mashup.crossover.websync.institute.hanseaticbank.Collector());
			PinTanWebCollectors.add(new de.lannelor.hibiscus.mashup.crossover.websync.institute.ikanobank.Collector());
			PinTanWebCollectors.add(new de.lannelor.hibiscus.mashup.crossover.websync.institute.ingdiba.Collector());
			PinTanWebCollectors.add(new de.lannelor.hibiscus.mashup.crossover.websync.institute.lbb.Collector());
			PinTanWebCollectors.add(new de.lannelor.hibiscus.mashup.crossover.websync.institute.leaseplanbank.Collector());
			PinTanWebCollectors.add(new de.lannelor.hibiscus.mashup.crossover.websync.institute.mercedesbenzbank.Collector());
			PinTanWebCollectors.add(new de.lannelor.hibiscus.mashup.crossover.websync.institute.milesandmore.Collector());
			PinTanWebCollectors.add(new de.lannelor.hibiscus.mashup.crossover.websync.institute.n26.Collector());
			PinTanWebCollectors.add(new de.lannelor.hibiscus.mashup.crossover.websync.institute.openbank.Collector());
			PinTanWebCollectors.add(new de.lannelor.hibiscus.mashup.crossover.websync.institute.bwbank.Collector());
			PinTanWebCollectors.add(new de.lannelor.hibiscus.mashup.crossover.websync.institute.postbanktask.Collector());
			PinTanWebCollectors.add(new de.lannelor.hibiscus.mashup.crossover.websync.institute.santanderconsumerbank.Collector());
			PinTanWebCollectors.add(new de.lannelor.hibiscus.mashup.crossover.websync.institute.tfbank.Collector());
			PinTanWebCollectors.add(new de.lannelor.hibiscus.mashup.crossover.websync.institute.volkswagenfinancialservices.Collector());
			PinTanWebCollectors.add(new de.lannelor.hibiscus.mashup.crossover.websync.institute.weltsparen.Collector());
		}
		return PinTanWebCollectors;
	}

	/**
	 * Holds a single handler, which is only consulted after no PIN/TAN collector has matched.
	 */
	public static List<KontoSyncHandler> getApiWebSyncCollectors() {
		if (ApiWebCollectors == null) {
			ApiWebCollectors = new ArrayList<KontoSyncHandler>();
			ApiWebCollectors.add(new de.lannelor.hibiscus.mashup.crossover.websync.institute.paypal.ApiCollector());
		}
		return ApiWebCollectors;
	}

	/**
	 * Five handlers, searched only by getWebSyncTransfer. A fetch collector for an institute in
	 * the other lists does not make transfers available for it.
	 */
	public static List<KontoSyncHandler> getPinTanWebTransfers() {
		if (PinTanWebTransfers == null) {
			PinTanWebTransfers = new ArrayList<KontoSyncHandler>();
			PinTanWebTransfers.add(new de.lannelor.hibiscus.mashup.crossover.websync.institute.fidorbank.Transfer());
			PinTanWebTransfers.add(new de.lannelor.hibiscus.mashup.crossover.websync.institute.ingdiba.Transfer());
			PinTanWebTransfers.add(new de.lannelor.hibiscus.mashup.crossover.websync.institute.n26.Transfer());
			PinTanWebTransfers.add(new de.lannelor.hibiscus.mashup.crossover.websync.institute.openbank.Transfer());
			PinTanWebTransfers.add(new de.lannelor.hibiscus.mashup.crossover.websync.institute.santanderconsumerbank.Transfer());
		}
		return PinTanWebTransfers;
	}

	/**
	 * PIN/TAN collectors are tried before API collectors, so an account both accept is always
	 * given the PIN/TAN one. The result is null when nothing matches or konto is null, and
	 * exceptions from isSupported reach the caller.
	 */
	public static KontoSyncHandler getWebSyncAbruf(Konto konto) throws RemoteException, ApplicationException {
		// Prüfen ob die gewählte mashup Verbindung über WebSync abgedeckt wird
		KontoSyncHandler checkPinTanWebCollectors = getMatchingWebSyncAbruf(konto, getPinTanWebSyncCollectors());
		if (checkPinTanWebCollectors != null) {
			return checkPinTanWebCollectors;
		}

		// Prüfen ob die gewählte mashup Verbindung über ApiSync abgedeckt wird
		KontoSyncHandler checkApiCollectors = getMatchingWebSyncAbruf(konto, getApiWebSyncCollectors());
		if (checkApiCollectors != null) {
			return checkApiCollectors;
		}
		return null;
	}

	/**
	 * Only the transfer list is searched. Like getWebSyncAbruf, it returns null for no match or a
	 * null konto.
	 */
	public static KontoSyncHandler getWebSyncTransfer(Konto konto) throws RemoteException, ApplicationException {
		// Prüfen ob die gewählte mashup Verbindung über WebSync abgedeckt wird
		KontoSyncHandler checkPinTanWebTransfer = getMatchingWebSyncAbruf(konto, getPinTanWebTransfers());
		if (checkPinTanWebTransfer != null) {
			return checkPinTanWebTransfer;
		}
		return null;
	}

	/**
	 * A linear scan that returns the first match. An exception from any isSupported stops the
	 * scan, so later handlers are not tried. The base isSupported only checks the account type, so
	 * a handler relying on it accepts every account of that type and shadows every entry after it.
	 */
	private static KontoSyncHandler getMatchingWebSyncAbruf(Konto konto, List<KontoSyncHandler> list) throws RemoteException, ApplicationException {
		if (konto == null) {
			return null;
		}

		for (KontoSyncHandler Backend : list) {
			if (Backend.isSupported(konto)) {
				return Backend;
			}
		}

		return null;
	}
}
