/*
 * Maps a server model name to a drawable resource id for its icon, using static logic and no
 * shared state. The first pass lowercases the name and tests a fixed set of prefixes. It then
 * splits the name on hyphens, derives a slot count from the digits of the second segment, and
 * picks an icon by series prefix, digit suffix and letter markers. A name still at the unknown
 * icon goes through a second pass over other series prefixes, but the early direct returns skip
 * that pass.
 */
package com.zendavel.login.servermanager;

import com.zendavel.qnote.tablet.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ServerIcon {
	public static int getImageIdFromModelName(String modelName){
		
		// The unknown icon is both the default result and the marker the fallback pass checks, so
		// any branch that assigns nothing falls through to that pass.
		int resourceId = R.drawable.qbu_ic_nas_unknown;
		// Null skips both passes. An empty name matches no fallback prefix. Both give the unknown
		// icon.
		if(modelName != null && !modelName.equals("")){
			modelName = modelName.toLowerCase();
			// Earlier tests win, so "tgb" and "qgenie" names are settled before the "qb" test, and
			// "es" names are settled before any hyphen parsing.
			if(modelName.startsWith("tgb")||modelName.startsWith("qgenie")){
				resourceId = R.drawable.qbu_ic_qgenie;
			}else if(modelName.startsWith("qb")){
				resourceId = R.drawable.qbu_ic_qboat;
			}else if(modelName.startsWith("vqts")){
				resourceId = R.drawable.ic_nas_0b_t6;
			}else if(isESNAS(modelName)){
				 resourceId = R.drawable.qbu_ic_nas_4u;
			}
			else if(modelName.startsWith("ts-251c") || modelName.startsWith("ts-212p")){
				return R.drawable.qbu_ic_nas_2_212p;
			}
			else if(modelName.startsWith("ts-251b")){
				return R.drawable.qbu_ic_x53b_2;
			}
			else if(modelName.startsWith("ts-112p")){
				return R.drawable.qbu_ic_nas_1_112p;
			}
			else if(modelName.startsWith("ts-128")){
				return R.drawable.qbu_ic_tas_1;
			}
			else if(modelName.startsWith("ts-228")){				
				return R.drawable.qbu_ic_tas_2;
			}
			else if (modelName.startsWith("ts-551")) {
				
				return R.drawable.ic_nas_5b_t2;
			}else if(modelName.equals("ts-1277")){
				return R.drawable.qbu_ic_nas_1282;
			}
			else {
				// Only the first two segments are read: the series, then the part carrying digits
				// and letters. A name such as "-" splits to an empty array and takes the unknown
				// branch below.
				String[] splitString = modelName.split("-");
				if(splitString != null && splitString.length > 0){
					String seriesString = splitString[0];
					if(seriesString.startsWith("is")){
						resourceId = R.drawable.qbu_ic_nas_is;
					}else if(seriesString.startsWith("hs")){
						resourceId = R.drawable.qbu_ic_nas_hs;
					}
					else if(seriesString.startsWith("tas")){
						if (splitString.length > 1
								&& splitString[1] != null
								&& (!splitString[1].toString().equals(""))) {
							// Only the first character counts. "tas-268" gives 2 and the two-slot
							// icon, and "tas-168" gives the one-slot icon. A non-digit first
							// character gives unknown, and a missing second segment leaves
							// resourceId as it was.
							String subTestString = splitString[1].substring(0,1);						
							Pattern p = Pattern.compile("[^0-9]");
							Matcher m = p.matcher(subTestString);
							subTestString = m.replaceAll("");	
							subTestString = subTestString.trim();	
							if(subTestString != null && !subTestString.isEmpty()){
								int numSlot = Integer.parseInt(subTestString);	
								if(numSlot ==2){					
									resourceId = R.drawable.qbu_ic_tas_2;
								}
								else
								{
									resourceId = R.drawable.qbu_ic_tas_1;
								}
							}else{
								resourceId = R.drawable.qbu_ic_nas_unknown;
							}
						} 
					}
					else {
						if (splitString.length > 1
								&& splitString[1] != null
								&& (!splitString[1].toString().equals(""))) {
							String subTestString = splitString[1];
							Boolean bU_Series = false;
							Boolean bTU_Series = false;
							Boolean bMini_Series = false;
							Boolean bS_series = false;
							Boolean bBR_series = false;
							Boolean b53b_series = false;					
							
							// Markers are tested in order and only the first hit is set. So "tu"
							// beats plain "u", and a segment holding both "u" and "s" counts only
							// as the U series.
							if(subTestString.contains("u")){
								if(subTestString.contains("tu")){
									bTU_Series = true;
								}else{					
									bU_Series = true;
								}
							}else if(subTestString.contains("mini")){
								bMini_Series =true;
							}
							else if(subTestString.contains("s")){
								bS_series = true;
							}
							//ts-531b-3t2c / ts-531b2t2c
							else if(subTestString.contains("53b")){
								b53b_series = true;
								// Dropping the 3 keeps it out of the digits. "453bt3" becomes
								// "453bt", with digits "453" and slot count 4; otherwise the
								// digits would be "4533" and the count 45.
								if(subTestString.contains("bt3")){
									subTestString = subTestString.replace("bt3", "bt");
								}
							}
							else if(subTestString.contains("br")){
								bBR_series =true;
							}
							Pattern p = Pattern.compile("[^0-9]");
							Matcher m = p.matcher(subTestString);
							// digits only; subTestString keeps its letters for the suffix checks below
							String pureNumber = m.replaceAll("");	
							pureNumber = pureNumber.trim();		
							if(pureNumber != null && !pureNumber.isEmpty()){
								if(seriesString.startsWith("ts") || seriesString.startsWith("gs") || seriesString.startsWith("cs") || seriesString.startsWith("ss") || seriesString.startsWith("tvs") || seriesString.startsWith("tes") ){
									// A digit run too long for an int makes parseInt throw
									// NumberFormatException to the caller. The hundreds part is
									// the slot count (1282 gives 12, 453 gives 4), and the last
									// two digits pick the sub-family.
									int nummodel = Integer.parseInt(pureNumber);								
									int numSlot = nummodel / 100;							
									// Markers decide first and slot count second. "ts-1282" has no
									// "xu" and a count of 12, so it gets the 1282 icon. Other
									// counts with no marker stay unknown.
									if(nummodel % 100 == 82 || nummodel % 100 == 77){
										if(bTU_Series){
											resourceId = R.drawable.qbu_ic_nas_1580mu;										
										}else if(bS_series){
											resourceId = R.drawable.qbu_ic_nas_ss_8;
										}
										else if(bBR_series){
											resourceId = R.drawable.qbu_ic_nas_br_8;
										}
										else if(numSlot == 6){
											resourceId = R.drawable.qbu_ic_nas_682;
										}else if(numSlot == 8){
											if(subTestString.contains("xu")){
												resourceId = R.drawable.qbu_ic_nas_2u;
											}else{
												resourceId = R.drawable.qbu_ic_nas_882;
											}										
										}else if(numSlot == 12){
											if(subTestString.contains("xu")){
												resourceId = R.drawable.qbu_ic_nas_3u;
											}else{
												resourceId = R.drawable.qbu_ic_nas_1282;
											}										
										}else if(numSlot == 16){
							    			if(subTestString.contains("xu")){
							    				resourceId = R.drawable.qbu_ic_nas_4u;
							    			}else{
										      resourceId = R.drawable.qbu_ic_nas_tvs1635;
							    			}
										}
									}else if(nummodel % 100 == 85 && bU_Series){
										if(numSlot == 18){
											resourceId = R.drawable.qbu_ic_nas_3u;
										}
										else if(numSlot == 30){
											if(subTestString.contains("a")){
												resourceId = R.drawable.qbu_ic_nas_4u_ts_24;
											}else{
												resourceId = R.drawable.qbu_ic_nas_2479u;
											}											
										}
									}else if(nummodel % 100 == 73 || nummodel % 100 == 73){
										if(numSlot == 4){
											resourceId = R.drawable.qbu_ic_nas_tvs_73_4;
										}
										else if(numSlot == 6){
											resourceId = R.drawable.qbu_ic_nas_tvs_73_6;
										}
										else if(numSlot == 8){
											if(bU_Series){
												resourceId = R.drawable.qbu_ic_nas_2u;
											}
											else{
												resourceId = R.drawable.qbu_ic_nas_tvs_73_8;
											}
										}	
										else if(numSlot > 8 && numSlot <= 12 && bU_Series){
											resourceId = R.drawable.qbu_ic_nas_3u;
										}	
										else if(numSlot > 12 && bU_Series){
											resourceId = R.drawable.qbu_ic_nas_4u;
										}						
										else if(numSlot == 9){
											resourceId = R.drawable.qbu_ic_nas_9;
										}								
									}
									else if(bU_Series){
										if(numSlot > 0 && numSlot <=4){
											resourceId = R.drawable.qbu_ic_nas_1u;
										}
										else if(numSlot > 4 && numSlot <= 8){
											resourceId = R.drawable.qbu_ic_nas_2u;
										}
										else if(numSlot > 8 && numSlot <= 12){
											resourceId = R.drawable.qbu_ic_nas_3u;
										}
										else if(numSlot > 12){
											resourceId = R.drawable.qbu_ic_nas_4u;
										}									
									}
									else if(bMini_Series){
										if(numSlot > 0){
											resourceId = R.drawable.qbu_ic_nas_mini;									
										}									
									}else if(b53b_series){
										if(numSlot == 2){
											resourceId = R.drawable.qbu_ic_x53b_2;
			   							 }else if(numSlot == 4){
											resourceId = R.drawable.qbu_ic_x53b_4;
			   									}else if(numSlot == 6){
			   										resourceId = R.drawable.qbu_ic_x53b_6;
			   									}else if(numSlot >0){
			   										resourceId = R.drawable.qbu_ic_nas_unknown;
			   									}
									}
								else{				
									if(numSlot == 1){					
										resourceId = R.drawable.qbu_ic_nas_1;
									}else if(numSlot == 2){
										resourceId = R.drawable.qbu_ic_nas_2;
									}else if(numSlot == 3){
										resourceId = R.drawable.qbu_ic_nas_ts328;
									}else if(numSlot == 4){
			   							 resourceId = R.drawable.qbu_ic_nas_4;					   									
									}else if(numSlot == 5){
				   						resourceId = R.drawable.qbu_ic_nas_5;
				   						
				   					}else if(numSlot == 6){
				   						resourceId = R.drawable.qbu_ic_nas_6;
				   						
				   					}else if(numSlot == 8){
				   						resourceId = R.drawable.qbu_ic_nas_8;				   						
				   					}else if(numSlot == 9){
				   						resourceId = R.drawable.qbu_ic_nas_9;
				   						
				   					}else if(numSlot >= 10 && numSlot <=15){
				   						resourceId = R.drawable.qbu_ic_nas_10;				   						
				   					}
				   					else if(numSlot >= 16){
				   						resourceId = R.drawable.qbu_ic_nas_16;				   						
				   					}
								}
								}else if(seriesString.startsWith("vs") || seriesString.startsWith("tds")){
									// These series use the thousands digit as the slot count.
									// "vs-4108u" gives 4 and, being U series, the one-unit icon.
									int numSlot = (Integer.parseInt(pureNumber)) / 1000;
									if(bU_Series){
										if(numSlot > 0 && numSlot <=4){
											resourceId = R.drawable.qbu_ic_nas_1u;
										}
										else if(numSlot > 4 && numSlot <= 8){
											resourceId = R.drawable.qbu_ic_nas_2u;
										}
										else if(numSlot > 8 && numSlot <= 12){
											resourceId = R.drawable.qbu_ic_nas_3u;
										}
										else if(numSlot > 12){
											resourceId = R.drawable.qbu_ic_nas_4u;
										}									
									}
									else if(bMini_Series){
										if(numSlot > 0){
											resourceId = R.drawable.qbu_ic_nas_mini;									
										}									
									}else{				
										if(numSlot == 1){					
											resourceId = R.drawable.qbu_ic_nas_1;
										}else if(numSlot == 2){
											resourceId = R.drawable.qbu_ic_nas_2;
										}else if(numSlot == 3){
											resourceId = R.drawable.qbu_ic_nas_ts328;
										}else if(numSlot == 4){
				   							 resourceId = R.drawable.qbu_ic_nas_4;					   									
										}else if(numSlot == 5){
					   						resourceId = R.drawable.qbu_ic_nas_5;
					   						
					   					}else if(numSlot == 6){
					   						resourceId = R.drawable.qbu_ic_nas_6;
					   						
					   					}else if(numSlot == 8){
					   						resourceId = R.drawable.qbu_ic_nas_8;				   						
					   					}else if(numSlot == 9){
					   						resourceId = R.drawable.qbu_ic_nas_9;
					   						
					   					}else if(numSlot >= 10){
					   						resourceId = R.drawable.qbu_ic_nas_10;				   						
					   					}
									}
								}
								else if(seriesString.startsWith("tbs")){
									// Digits are ignored here and only the "dx" marker decides,
									// though a segment containing digits is still needed to reach
									// this test.
									if(subTestString.contains("dx")){
										resourceId = R.drawable.qbu_ic_nas_tbs453a;	
									}else{
										resourceId = R.drawable.qbu_ic_nas_6view;
									}								
								}
								else{
									if (splitString.length > 1
											&& splitString[1] != null
											&& (!splitString[1].toString().equals(""))) {		
										int numSlot = (Integer.parseInt(pureNumber)) / 100;		
										
										if(numSlot == 1){					
											resourceId = R.drawable.qbu_ic_nas_1;
										}else if(numSlot == 2){
											resourceId = R.drawable.qbu_ic_nas_2;
										}else if(numSlot == 3){
											resourceId = R.drawable.qbu_ic_nas_ts328;
										}else if(numSlot == 4){
				   							 resourceId = R.drawable.qbu_ic_nas_4;					   									
										}else if(numSlot == 5){
					   						resourceId = R.drawable.qbu_ic_nas_5;
					   						
					   					}else if(numSlot == 6){
					   						resourceId = R.drawable.qbu_ic_nas_6;
					   						
					   					}else if(numSlot == 8){
					   						resourceId = R.drawable.qbu_ic_nas_8;
					   						
					   					}else if(numSlot == 9){
					   						resourceId = R.drawable.qbu_ic_nas_9;
					   						
					   					}else if(numSlot >= 10){
					   						resourceId = R.drawable.qbu_ic_nas_10;
					   						
					   					}
									} 
								}
							}else{
								// Reached when the second segment has no digits, as in "ts-xyz".
								resourceId = R.drawable.qbu_ic_nas_unknown;
							}
						}
					}
				}
				else{
					resourceId = R.drawable.qbu_ic_nas_unknown;
				}
			}
		}
		// For "q800" the first pass finds no second segment and assigns nothing, so this pass
		// gives the four-slot icon.
		if(resourceId == R.drawable.qbu_ic_nas_unknown && modelName != null){
			modelName = modelName.toLowerCase();
			String[] splitString = modelName.split("-");
			if(splitString != null && splitString.length > 0){
				String seriesString = splitString[0];
				if(seriesString.startsWith("q600")){
					resourceId = R.drawable.qbu_ic_nas_1;
				}else if(seriesString.startsWith("q700")){
					resourceId = R.drawable.qbu_ic_nas_2_212p;
				}else if(seriesString.startsWith("q703")){
					resourceId = R.drawable.qbu_ic_nas_2;
				}else if(seriesString.startsWith("q800")){
					resourceId = R.drawable.qbu_ic_nas_4;
				}else if(seriesString.startsWith("q802")){
					resourceId = R.drawable.qbu_ic_nas_4;
				}else if(seriesString.startsWith("q902")){
					resourceId = R.drawable.qbu_ic_nas_6;
				}else if(seriesString.startsWith("qe805")){
					resourceId = R.drawable.qbu_ic_nas_4;
				}else if (seriesString.startsWith("qr802")) {
					resourceId = R.drawable.qbu_ic_nas_4u;
				}
			}
		}
		return resourceId;
	}
	/**
	 * True when the already lowercased name starts with "es", so lowercasing it again changes
	 * nothing.
	 */
	private static boolean isESNAS(String modelName) {
		boolean isEsNas = false;
  		modelName = modelName.toLowerCase();
  		if(modelName.startsWith("es")){
  			isEsNas = true;
  		}
  		return isEsNas;
	}
}
