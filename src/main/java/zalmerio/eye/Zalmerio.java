/*
 * Program entry point. It shows the display only when the first argument is exactly "showDisplay",
 * and keeps the executer in a static field so getExecuter can return it.
 */
package zalmerio.eye;

import zalmerio.eye.exe.ZalmerioExecuter;

public class Zalmerio{

	static ZalmerioExecuter rune;

	public static void main(String[] args) {	
		try{
			boolean noDisplay;
			noDisplay = (args == null || args.length == 0 || !args[0].equals("showDisplay"));
			rune = new ZalmerioExecuter();
			rune.init(noDisplay);
		}catch(Throwable e){
			e.printStackTrace();
		}
	}
	
	public static ZalmerioExecuter getExecuter(){
		return rune;
	}

	public static class CheckSessions extends Thread{

		public void run() {
			
		}
	}

}
