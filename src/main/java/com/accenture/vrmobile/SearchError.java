/*
 * Names search outcomes; AppManager's public error field holds one, starting at NoError.
 */
package com.accenture.vrmobile;

enum SearchError
{
	OrderNumber,
	CampaignCode,
	StationMatch,
	NoResults,
	InvalidDate,
	TooFewSeatsLeft,
	ServiceUnavailable,
	NoError
}
