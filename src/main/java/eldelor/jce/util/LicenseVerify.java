package eldelor.jce.util;

import com.eldelor.KCaseLogging;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.StringTokenizer;

import eldelor.jce.provider.HostidException;

/**
 * License 이 있는지 검증하는 클래스
 */
public class LicenseVerify {

	/** 1 시간을 의미 , 3600000 millisecond = 1 hour */
	private static final int millisPerHour = 3600000;
	private static SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.KOREA);
	private static SimpleTimeZone timeZone = new SimpleTimeZone(9*millisPerHour, "KST");
	private static Calendar cal = null;

	/** 
	 * license 를 확인 하는 메소드
	 * <hr>
	 * <pre>
	 * 기능 : 	licenseRead() 를 통해서 read된 byte값을 조합해서 SHA Hash para를 만들어
	 * 		license 파일의 SHA Hash 값과 비교함으로서 변조여부를 판별하고,
	 * 		현재시간이 유효기간내에 있는지를 체크한다.
	 * @throws HostidException HostidException
	 * @param indata	license 파일의 byte값
	 * @return true 유요한 Licence false 유효한 License아님
	 * </pre>
	 */
    public boolean licensevalidity(byte[] indata)
		throws HostidException{
    	boolean licenseTimeCheck = false;  //License 검사 결과 - 시간
    	boolean licenseHashCheck = false;  //License 검사 결과 - 변조
    	byte[] HostId = null;

    	/* licenseTime 을 제외하기 위해서 별도로 재조합한다.*/
    	byte[] LTime = new byte[24];
    	System.arraycopy(indata , 3 , LTime , 0 , 24);

    	/* licenseTime 시작, 종료 시간을 계산하여 현재시간과 비교하여 결과를 저장해 둔다.*/
    	if(indata[0] == '0') licenseTimeCheck = licenseTimeCheck(LTime) ;
    	else if( indata[0] == '1') licenseTimeCheck = true ; 

    	/* 시스템의 Host-id 를 구해서 Hash 데이터에 포함한다. */
    	switch(indata[1]){
	    	case '0':
	    		HostId = getHostid().getBytes();
	    		if(HostId == null)
	    		{
					throw  new HostidException("(EldeLor) Can't find hostid in System");
				}
	    		break;
		}

		/* Hash 를 계산할 데이터를 조합한다.*/
		byte[] TName = "EldeLorCase for JAVA Toolkit".getBytes();
		byte[] TVer = new byte[8];
		Utility.setdouble(TVer, 0, 3.5); // 툴킷 버전

		byte[] RInfo = new byte[indata.length - 55] ;
		System.arraycopy(indata , 55 , RInfo , 0 , indata.length - 55);

    	byte[] licensInfo = new byte[(3) + (LTime.length) + (HostId.length) + (TName.length) + (TVer.length) + (RInfo.length)];
    	System.arraycopy(indata , 0 , licensInfo , 0 , 3);
    	System.arraycopy(LTime , 0 , licensInfo , 3 , LTime.length);
    	System.arraycopy(HostId , 0 , licensInfo , 3+LTime.length , HostId.length);
    	System.arraycopy(TName , 0 , licensInfo , 3+LTime.length+HostId.length , TName.length);
    	System.arraycopy(TVer , 0 , licensInfo , 3+LTime.length+HostId.length +TName.length, TVer.length);
    	System.arraycopy(RInfo , 0 , licensInfo , 3+LTime.length+HostId.length +TName.length + TVer.length , RInfo.length);

    	/* 만들어진 데이타를 바탕으로 calculateLicense 를 이용하여 Hash 값을 생성한다.*/
		byte[] genHashdata = calculateLicense(licensInfo);

		/*만들어진 해시값을 License 파일에 있는 해시값과 비교한다.*/
		byte[] fileHashData = new byte[28];
		System.arraycopy(indata,27,fileHashData,0,28);
		licenseHashCheck = Utility.isEqual(fileHashData , genHashdata);

		if(!licenseHashCheck)
		{
			throw new HostidException("(EldeLor) Hash Value do not match"); 
		}

		/*시간의 유효성과 변조의 유효성 여부를 둘다 만족 할경우  true 를 반환한다. */
		if(licenseTimeCheck && licenseHashCheck) return true;
		else return false;
	}

	/**
	 * License 파일로부터 byte 값을 읽는 메소드
	 * <hr>
	 * <pre>
	 * 기능 : 지정한 License 파일을 header 정보를 포함하여 read 한다
	 * @param filename License File 명
	 * @return byte[], License File 의 내용, 읽기에 실패하면 null
	 * </pre>
	 */
    public byte[] licenseRead(String filename){
        FileInputStream infile;
		try {
			infile = new FileInputStream(filename);
			byte[] inbyte = new byte[infile.available()];
			infile.read(inbyte);
			infile.close();
			return inbyte;
		} catch (Exception e) {
			return null;
		}

	}
	
	/**
		 * License 파일의 유호기간을 체크하는 메소드
	<hr>
	 * <pre>
	 * 기능 : 라이센스에 있는 유효시간과 현재 시간의 유효기간을 체크한다.
	 * @param date	라이센스에 있는 유호기간 정보를 담고있는 byte[]
	 * @return true 현재 시간이 라이센스 유효기간내에 있을때
	 * @throws HostidException 현재 시간이 유효기간을 벗어났을때
	 * </pre>
	 */
    public boolean licenseTimeCheck(byte[] date) throws HostidException
	{
		long presentTime = System.currentTimeMillis();

    	byte[] ltime = new byte[16];
    	ltime = Base64.decode(date);
    	byte[] present = new byte[8];
    	byte[] after = new byte[8];

    	long Lpresent=0L , Lafter=0L ;

    	System.arraycopy(ltime , 0 , present , 0 ,8);
		Lpresent = Utility.getlong(present , 0);

		System.arraycopy(ltime , 8 , after , 0 , 8);
		Lafter = Utility.getlong(after , 0);

		if	( presentTime < Lpresent)
		{
			JCEUtil.setErrorcode("20008");
			throw new HostidException("(EldeLor) License's time check Error : " +
                "This license time is previously current time, " + 
			    " Present time : " + getLicenseDate(presentTime) + " license start time : " + getLicenseDate(Lpresent));
		}
		else if (presentTime > Lafter)
		{
			JCEUtil.setErrorcode("20008");
			throw new HostidException("(EldeLor) License's time check Error : " +
                "This license hour is current time after, " + 
			    " Present time : " + getLicenseDate(presentTime) + " license expired time : " + getLicenseDate(Lafter));
		}
		return true;
	}

	/**
	 * License File 변조여부를 검증하기 위한 Hash 값을 만드는 메소드
	 * <hr>
	 * <pre>
	 * 기능 : 주어진 데이터에 SHA1 을 3회 적용하고 그 결과를 Base64 로 인코딩해서 반환한다.
	 * @return 변조여부를 판단할 기준이되는 SHA Hash 값, 실패하면 null
	 * </pre>
	 */
	public byte[] calculateLicense(byte[] message){
		try{
			byte[] digestData = message;
			MessageDigest mdigest = MessageDigest.getInstance("SHA1");
			for(int i=0; i<3; i++){
				mdigest.update(digestData);
				digestData = mdigest.digest();
			}
			return Base64.encode(digestData);
		}
		catch (Exception ex) { 
			return null; 
		}
	}

	/** 
	 * HOST IP 를 반환하는 메소드
	 * @return HOST IP 
	 */
    public static String getHostip() throws HostidException
	{
	     try{
			String address = InetAddress.getLocalHost().getHostAddress();
			return address.toLowerCase();
		}
		catch (Exception e)
		{
			KCaseLogging.print(e);
			if (JCEUtil.getErrorcode() == 0) {
				JCEUtil.setErrorcode("300000");
			}
			throw new HostidException("(EldeLor) Can't find hostIP    " +e.toString());
		 }
	}

	/** 
	 * HOST ID 를 반환하는 메소드
	 * <hr>
	 * <pre>
	 * 설명 : Windows, Sun Solaris, Linux, HP-UX, AIX 에서
	 *        HOST ID 를 반환
	 * </pre>
	 * @return HOST ID 
	 */        
	public static String getHostid() throws HostidException
	{
		try{
			Process pid = null;
			InputStream in = null;
			String hostid = null;
			String osName = System.getProperty("os.name");
			
			if(osName.regionMatches(true,0,"Windows",0,7)){ //Window Family 
				hostid = getSerialNumber("vol");
			}
			else if(osName.regionMatches(true,0,"SunOS",0,5) || osName.regionMatches(true,0,"AIX",0,3)){ //Solaris, AIX
				hostid = getHostid("hostid");
			}
			else if(osName.regionMatches(true,0,"Linux",0,5)){//linux
				hostid = getHostid("hostid");
			}
			else if(osName.regionMatches(true,0,"HP",0,2)){ //HP-UX
				hostid = getHostid("uname -i");
			}

			if(hostid == null )
			{
				JCEUtil.setErrorcode("300000");
				throw new HostidException("(EldeLor) hostid not found in system");	
			}

			return hostid.toLowerCase();
		}
		catch (Exception e){ 
			KCaseLogging.print(e);
			if (JCEUtil.getErrorcode() == 0) {
				JCEUtil.setErrorcode("300000");
			}
			throw new HostidException("(EldeLor) Can't find hostid    " +e.toString());	
		}	
	}
	
	/** 
	 * Window 계열의 경우에 Serial 번호를 반환하는 메소드
	 * <hr>
	 * <pre>
	 * 설명 : Windows 98 과 그 외 Windows 는 명령 해석기가 다르기 때문에 구분해서 처리한다.
	 * </pre>
	 * @param driveLetter 실행할 명령 (vol)
	 * @return Serial Number 
	 */        
	private static String getSerialNumber(String driveLetter)
	{
		try{
			Process pid = null;
			Runtime rt = Runtime.getRuntime();
			String cmd = null;
			String osName = System.getProperty("os.name");
			String syshome = System.getProperty("user.home").substring(0,1);

			if (osName.equals("Windows 98"))
			{
				cmd = "command.com /c " + driveLetter + " " + syshome + ":";
				pid = rt.exec(cmd);
			}
			else
			{
				cmd = "cmd /c " + driveLetter + " " + syshome + ":";
				pid = rt.exec(cmd);
			}

			// windows 운영체제는 shell에서 vol C: 명령을 return result 값이 다 다르기 때문에 적절한 비교처리를 해야한다.
			BufferedReader in = new BufferedReader(new InputStreamReader(pid.getInputStream()));
			String line = null;
			String serialNumber = null;

			while(true)
			{
				line=in.readLine();
				if(line == null) break;
				line = line.trim();
				int position = line.indexOf("-");
				if (position > 0)
				{
					// U.S : Volume Serial Number is 3730-3233
					// Korea : 볼륨: System Serial Number is 3730-3233
					serialNumber = line.substring(line.indexOf("-")-4,line.indexOf("-")+5);
				}
			}

			in.close();
			pid.destroy();
			return serialNumber;
		}
		catch (Exception e){ 
			System.err.println("(EldeLor) window volume read error    " +e.toString());	
			return null;
		}
	}

	/** 
	 * Sun Solaris, HP-UX, AIX 계열의 경우에 HOST ID 를 반환하는 메소드
	 * @param driveLetter 실행할 명령
	 * @return HOST ID 
	 */        
	private static String getHostid(String driveLetter)
	{
		try{
			Process pid = null;
			Runtime rt = Runtime.getRuntime();
			pid = rt.exec(driveLetter);
			BufferedReader in = new BufferedReader(new InputStreamReader(pid.getInputStream()));

			String line = null;
			String serialNumber = null;
			while(true)
			{
				line=in.readLine();
				if(line == null) break;
				serialNumber = line.trim();
			}

			in.close();
			pid.destroy();
			return serialNumber;
		}
		catch (Exception e){ 
			System.err.println("(EldeLor) Sun, AIX, HP hostid read error    " +e.toString());	
			return null;
		}
	}

	/** 
	 * Linux 에서 명령의 출력으로부터 하드디스크 Serial 번호를 반환하는 메소드
	 * @param driveLetter 실행할 명령
	 * @return 하드디스크의 시리얼넘버
	 */        
	private static String getHDDSerialNum(String driveLetter)
	{
		try{
			Process p = Runtime.getRuntime().exec(driveLetter);
			InputStream stdoutStream = new BufferedInputStream( p.getInputStream() );
			StringBuffer buffer= new StringBuffer();

			while ( true )
			{
				int c = stdoutStream.read();

				if ( c == -1 )
				{
					break;
				}
				buffer.append( ( char ) c );
			}

			String outputText = buffer.toString();
			stdoutStream.close();
			return (linuxParseHDDSerial(outputText));
		}
		catch (Exception ex){ 
			System.err.println("(EldeLor) Linux's HDD Serial Number read error    " +ex.toString());	
			return null;
		}
	}

	/** 
	 * Linux 계열의 하드디스크의 정보중에 Serial No 만 뽑는 메소드
	 * @param hdd_info 하드디스크 정보가 담긴 String
	 * @return 하드디스크의 시리얼넘버
	 */        
	private static String linuxParseHDDSerial(String hdd_info)
	{
		try{
			StringTokenizer tokenizer = new StringTokenizer(hdd_info,"\n");
			String line = null;
			String Serialno = null;

			while(tokenizer.hasMoreTokens())
			{
				line = tokenizer.nextToken().trim();
				if(line == null) break;
				line = line.trim();
				int Pos = line.indexOf("SerialNo");
				if(Pos <= 0) continue;

				Serialno = line.substring(Pos+9).trim();
			} // end of while(tokenizer.hasMoreTokens())
			return Serialno;
		}
		catch (Exception ex){ 
			System.err.println("(EldeLor) Linux's linuxParseHDDSerial error    " +ex.toString());
			return null;
		}
	}

    /** 
     * millisecond 시간을 KST 기준의 "년 월 일 시 분 초" 문자열로 바꿔준다.
     * @param date millisecond 단위의 시간
     * @return 라이센스 날짜 정보를 표시 할수 있도록 만들어진 String
	 */        
	public static String getLicenseDate(long date){
		String licensedate = null;

		if(cal == null)
		{
		    cal = sdf.getCalendar();
		    cal.setTimeZone(timeZone);
		}

		cal.setTimeInMillis(date);
		licensedate = cal.get(Calendar.YEAR) + " " + (cal.get(Calendar.MONTH)+1) + " "  
					  + cal.get(Calendar.DAY_OF_MONTH) + " " + cal.get(Calendar.HOUR_OF_DAY) + " "
					  + cal.get(Calendar.MINUTE) + " " + cal.get(Calendar.SECOND) + "";

		return licensedate;
	}
}
