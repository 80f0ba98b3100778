/*
 * Stores up to eight user-defined one-key combo moves and plays them back to the emulator. The
 * constructor, when the OPEN_MY_CUSTOM_KEY preference is set, parses PREF_GLOBAL_MY_CUSTOM_KEYS
 * into the static label and value arrays and adds the entry count to MAME4all.NUM_BUTTONS.
 * putSendEmulator_setPadData maps a pressed custom button to its slot, sends each direction in the
 * slot's sequence with a 20 ms pause, and finally sends the listed buttons combined in one pad
 * update.
 */
package com.zenvidex.mame4all;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zenvidex.mame4all.input.IController;

public class MyCustomKey implements IController {

		/**
		 * Static and shared by every instance; the constructor overwrites slots by index, so slots
		 * without a preference entry keep these defaults.
		 */
		public static final String[] playerLabels = { "自定义一键出招 1","自定义一键出招 2",
			            "自定义一键出招 3","自定义一键出招 4","自定义一键出招 5",
			            "自定义一键出招 6","自定义一键出招 7","自定义一键出招 8"};
		public static final String[] playerLabelsValue = { "","", "", "", "", "", "","" };

        protected MAME4all mm = null;
		
        public MyCustomKey(MAME4all mm) {
			this.mm = mm;
	        Context context = this.mm.getApplicationContext();
	        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			if(prefs.getBoolean("OPEN_MY_CUSTOM_KEY", false)){
				String value = prefs.getString("PREF_GLOBAL_MY_CUSTOM_KEYS", "");
				if(value.length()>0){
					// Entries are separated by '@' and each is label:value; "Fire:2,3,9@Jump:8"
					// fills slot 0 with Fire and 2,3,9 and slot 1 with Jump and 8. Limit -1 keeps
					// a trailing empty value, so "Kick:" stores an empty sequence. Every entry,
					// empty or not, counts toward NUM_BUTTONS.
					String [] entries = value.split("@");
					MAME4all.NUM_BUTTONS = entries.length+MAME4all.NUM_BUTTONS;
					for(int i=0;i<entries.length;i++){
						if(entries[i].length()>0){
							String [] labelAndValue = entries[i].split(":", -1);
							playerLabels[i] = labelAndValue[0];
							playerLabelsValue[i] = labelAndValue[1];
						}
					}
				}
				 
			}
        }
		
		/**
		 * 强制休眠
		 * @param msc
		 */
	    public void sleepm(int msc){
	        try {
				Thread.sleep(msc);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
	    }
		
	    /**
	     * 接收一键出招按键 发送一键出招
	     * @param bt
	     */
	    public void  putSendEmulator_setPadData(int bt){
	    	int position = -1;
	         // Translates each custom button code to its slot index 0 to 7.
	         switch (bt) {
		            case CUSTOM_1_VALUE:
		            	position = 0;
		                break;
		            case CUSTOM_2_VALUE:
		            	position = 1;
		                break;
		            case CUSTOM_3_VALUE:
		            	position = 2;
		                break;
		            case CUSTOM_4_VALUE:
		            	position = 3;
		                break;
		            case CUSTOM_5_VALUE:
		            	position = 4;
		                break;
		            case CUSTOM_6_VALUE:
		            	position = 5;
		                break;
		            case CUSTOM_7_VALUE:
		            	position = 6;
		                break;
		            case CUSTOM_8_VALUE:
		            	position = 7;
		                break;
		            default:
		            	break;
		        }
	         
	         System.out.println("发送自定义的招数："+bt);
	         
	         int sendButton = 0 ;

	         String data = playerLabelsValue[position];
	         // The value is a comma-separated list of key numbers: 0 to 7 are directions, sent as
	         // stick value key+1, and 8 and up are buttons with index key-8.
	         String [] keys = data.split(",");

	         int direction = 0;
			for (int i = 0; i < keys.length; i++) {
				if(keys[i].length() > 0)
				{  
				  int key = Integer.parseInt(keys[i]) ;
				  if( key < 8){
					  direction = mm.getInputHandler().getMyStickValue(key+1);
					  // Each direction is sent as its own pad update, followed by a 20 ms sleep on
					  // the calling thread that spaces the steps apart.
					  Emulator.setPadData(0, mm.getInputHandler().getMyStickValue(key+1));
					  System.out.println("发送自定义方向招数 :"+(key+1)+" "+direction);
					  sleepm(20);
				  }else{
					  // The last direction seen is OR-ed into the button mask and then cleared, so
					  // it joins only the next button; keys 2,9,10 send the stick value for 3,
					  // then one mask of button 1, that direction and button 2.
					  sendButton = sendButton|mm.getInputHandler().getMyButtonValue(key-8,true)|direction;
					  direction = 0 ;
					   System.out.println("发送自定义按钮招数  :"+(key-8)+"  "+mm.getInputHandler().getMyButtonValue(key-8,true));

				  }
				}
			}
			System.out.println("发送自定义按钮招数 send:"+sendButton);
			// Only this final combined mask carries buttons; directions after the last button
			// appear only in their own earlier updates.
			Emulator.setPadData(0, sendButton);
			System.out.println("发送自定义招数 :"+sendButton +" ");
	    }
	}
