package ar.com.mibera.garnet;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MonitoringHelper {
    /**
     * These counters are shared by all callers and are not reset between messages.
     */
    private static int counter99 = 0;
    private static int counter9999 = 0;

//    FORMATOS HELPERS
    // CONTADOR 01 A 99 [DC-1]
    public static String getSecDC1() {
        // Runs 01..99 and then wraps to 01, so "00" is never produced.
        counter99++;
        if (counter99 > 99) {
            counter99 = 1;
        }
        return String.format("%02d", counter99);
    }

    // CONTADOR 0001 A 9999 [SDC-2]
    public static String getSecSDC2() {
        // Runs 0001..9999 and then wraps to 0001.
        counter9999++;
        if (counter9999 > 9999) {
            counter9999 = 1;
        }
        return String.format("%04d", counter9999);
    }

    // HORA FECHA ACTUAL DC1 FORMATO
    public static String dateParserDC1(Long eventTimestamp) {
        // A new formatter is built on each call and uses the device's default time zone and
        // locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy-HH:mm");
        Date date = (eventTimestamp != null) ? new Date(eventTimestamp) : new Date();
        return dateFormat.format(date);
    }

//    HORA FECHA ACTUAL FORMATO SDC2
    public static String dateParserSDC2(Long eventTimestamp) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("_HH:mm:ss,MM-dd-yyyy");
        Date date = (eventTimestamp != null) ? new Date(eventTimestamp) : new Date();
        return dateFormat.format(date);
    }

     // Metodo suma modulo 15
    public static String calculateChecksum(String message) {
        // The result is 15 minus (sum mod 15), so it is always between 1 and 15. Example: "12"
        // sums to 3, giving 12, which is printed as "C". A sum divisible by 15 gives 15, printed
        // as "F".
        final int TOTAL_HEX_DIGITS_MODULUS = 15;

        String[] reverseHexTable = new String[16];
        reverseHexTable[0] = "A";
        for (int i = 1; i < TOTAL_HEX_DIGITS_MODULUS; i++) {
            reverseHexTable[i] = "0";
        }
        reverseHexTable[10] = "A";
        reverseHexTable[11] = "B";
        reverseHexTable[12] = "C";
        reverseHexTable[13] = "D";
        reverseHexTable[14] = "E";
        reverseHexTable[15] = "F";

        // Only 0-9 and A-F are accepted, in either case. '0' counts as 10, not 0.
        int[] hexDigitSwitchTable = new int[256];
        hexDigitSwitchTable['0'] = 10;
        hexDigitSwitchTable['1'] = 1;
        hexDigitSwitchTable['2'] = 2;
        hexDigitSwitchTable['3'] = 3;
        hexDigitSwitchTable['4'] = 4;
        hexDigitSwitchTable['5'] = 5;
        hexDigitSwitchTable['6'] = 6;
        hexDigitSwitchTable['7'] = 7;
        hexDigitSwitchTable['8'] = 8;
        hexDigitSwitchTable['9'] = 9;

        hexDigitSwitchTable['A'] = 10;
        hexDigitSwitchTable['B'] = 11;
        hexDigitSwitchTable['C'] = 12;
        hexDigitSwitchTable['D'] = 13;
        hexDigitSwitchTable['E'] = 14;
        hexDigitSwitchTable['F'] = 15;
        int sum = 0;
        for (int i = 0; i < message.length(); i++) {
            char c = Character.toUpperCase(message.charAt(i));
            // Any other character throws IllegalArgumentException; a char above 255 throws
            // ArrayIndexOutOfBoundsException instead.
            if (hexDigitSwitchTable[c] != 0 || c == '0') {
                sum += hexDigitSwitchTable[c];
            } else {
                throw new IllegalArgumentException("Carácter inválido en el mensaje: " + c);
            }
        }

        int modulus = TOTAL_HEX_DIGITS_MODULUS - (sum % TOTAL_HEX_DIGITS_MODULUS);

        // Results 1..9 are printed as the digit; 10..15 come from the table as A..F.
        return modulus < 10 && modulus > 0 ? String.valueOf(modulus) : reverseHexTable[modulus];
    }

    /**
     * Genera un mensaje completo según el formato DC-1 basado en la información de entrada.
     * Esta función calcula dinámicamente los valores requeridos en el mensaje, como el ID de secuencia,
     * la marca de tiempo y una suma de verificación.
     * Es importante ser cuidadoso en la elección de los parámetros, ya que cualquier dato proporcionado
     * incorrectamente podría afectar el cálculo de la suma de verificación y, por ende, su validez.
     *
     * @param accountNumber Número de cuenta.
     * @param area Zona del evento.
     * @param item Elemento asociado al evento.
     * @param macDC1 Dirección MAC del dispositivo.
     * @param isKeepAlive si es verdadero, realiza un keepAlive.
     * @param code Código del evento.
     * @param eventTimestamp Marca de tiempo del evento; si es null se usa la hora actual.
     * @return Mensaje DC1 formateado.
     * <p>
     * Nota: Es crucial proporcionar parámetros correctos para garantizar la precisión del mensaje generado.
     */

    public static String getFullDC1Message(String accountNumber, String area, String item, String macDC1, boolean isKeepAlive, String code, Long eventTimestamp) {
        if(isKeepAlive) {
            System.out.println("EVENTO - Se enviará un KEEP ALIVE DC1");

            var timestamp = dateParserDC1(eventTimestamp);
            // The counter advances before the MAC check, so a rejected MAC still uses up a
            // sequence number.
            var sequence = getSecDC1();

            if (macDC1.length() < 7) {
                throw new IllegalArgumentException("deviceMac debe tener al menos 7 caracteres: " + macDC1);
            }

            var ack = "0000000000000000";
            var baudSpeed = "32";
            var model = "BT-650";

            // Only the last 7 characters of the MAC are sent.
            return "$D," + accountNumber + "," + sequence + "," + timestamp + "," + ack + "," + baudSpeed + "," + "60" + "," + model + "," + macDC1.substring(macDC1.length() - 7) + "," + "$C";
        }

        var timestamp = dateParserDC1(eventTimestamp);
        var sequence = getSecDC1();
        // The checksum covers exactly the body string written below, so any change to one must be
        // made to the other. Every part must be hex digits, or this throws.
        var hiddenChecksum = calculateChecksum(accountNumber + "18" + code + area + "01" + item);
        if (macDC1.length() < 7) {
            throw new IllegalArgumentException("deviceMac debe tener al menos 7 caracteres: " + macDC1);
        }

        var baudSpeed = "32";
        var model = "BT-650";

        return "$D," + accountNumber + "," + sequence + "," + timestamp + "," + accountNumber + "18" + code + area + "01" + item + hiddenChecksum + "," + baudSpeed + "," + "60" + "," + model + "," + macDC1.substring(macDC1.length() - 7) + "," + "$C";
    }

    /**
     * Genera un mensaje completo en formato SDC2. Calcula dinámicamente los valores requeridos en el mensaje,
     * como el ID de secuencia, las marcas de tiempo, y un valor de suma de verificación.
     *
     * @param accountNumber Número de cuenta.
     * @param code Código del evento.
     * @param item Elemento asociado al evento.
     * @param isKeepAlive si es verdadero, genera un keepAlive.
     * @param area Zona del evento.
     * @param eventTimestamp Marca de tiempo del evento; si es null se usa la hora actual.
     * @return Mensaje completo en bytes listo para enviar.
     */
    public static byte[] getFullSDC2Message(String accountNumber, String code, String item, boolean isKeepAlive, String area, Long eventTimestamp) {

        if (isKeepAlive) {
            var reportingCode = "\"NULL\"";
            var transa = "R01L01#";
            var accountDSC = "[]";

            var message = reportingCode + getSecSDC2() + transa + accountNumber + accountDSC + dateParserSDC2(eventTimestamp);

            // The CRC covers only the message text, not the framing or the length field.
            var crcBytes = calculateCRC(message);
            var lengthHex = message.length();
            var messageBytes = message.getBytes();
            // The length field is 4 uppercase hex digits of the char count; for example, 42 chars
            // gives "002A". This equals the byte count only when every character encodes to one
            // byte.
            var headerBytes = String.format("%04X", lengthHex).getBytes();
            var header = "\n".getBytes();
            var end = "\r".getBytes();

            // Crear el array de salida con la longitud exacta
            var output = new byte[header.length + crcBytes.length + headerBytes.length + messageBytes.length + end.length];

            // Copiar los datos al array
            var position = 0;  // Inicializamos la posición actual
            System.arraycopy(header, 0, output, position, header.length);
            position += header.length;  // Actualizamos la posición después de copiar el header

            System.arraycopy(crcBytes, 0, output, position, crcBytes.length);
            position += crcBytes.length;  // Actualizamos la posición después de copiar el CRC

            System.arraycopy(headerBytes, 0, output, position, headerBytes.length);
            position += headerBytes.length;  // Actualizamos la posición después de copiar el encabezado

            System.arraycopy(messageBytes, 0, output, position, messageBytes.length);
            position += messageBytes.length;  // Actualizamos la posición después de copiar el mensaje

            System.arraycopy(end, 0, output, position, end.length);  // Copiamos el final

            // El resultado ahora contiene el array con los bytes concatenados correctamente
            return output;

        }else{
            System.out.println("EVENTO - Se enviará un EVENTO SDC2");

            var reportingCode = "\"ADM-CID\"";
            var sequence = getSecSDC2();
            var transa = "R01L01#";
            var accountDSC = "[#" + accountNumber;
            var accountDSC2 = "][S15]";
            // The spaces around "01" are part of the field.
            var eventData = "|" + area + code + " 01 " + item;

            var message = reportingCode + sequence + transa + accountNumber + accountDSC + eventData + accountDSC2 + dateParserSDC2(eventTimestamp);

            var crcBytes = calculateCRC(message);
            var lengthHex = message.length();
            var messageBytes = message.getBytes();
            var headerBytes = String.format("%04X", lengthHex).getBytes();
            var header = "\n".getBytes();
            var end = "\r".getBytes();

            // Crear el array de salida con la longitud exacta
            byte[] output = new byte[header.length + crcBytes.length + headerBytes.length + messageBytes.length + end.length];

            // Copiar los datos al array
            var position = 0;  // Inicializamos la posición actual
            System.arraycopy(header, 0, output, position, header.length);
            position += header.length;  // Actualizamos la posición después de copiar el header

            System.arraycopy(crcBytes, 0, output, position, crcBytes.length);
            position += crcBytes.length;  // Actualizamos la posición después de copiar el CRC

            System.arraycopy(headerBytes, 0, output, position, headerBytes.length);
            position += headerBytes.length;  // Actualizamos la posición después de copiar el encabezado

            System.arraycopy(messageBytes, 0, output, position, messageBytes.length);
            position += messageBytes.length;  // Actualizamos la posición después de copiar el mensaje

            System.arraycopy(end, 0, output, position, end.length);  // Copiamos el final

            // El resultado ahora contiene el array con los bytes concatenados correctamente
            return output;
        }

    }


    /**
     * Returns the CRC as 2 bytes, high byte first. %04X always gives 4 digits because the CRC
     * stays below 0x10000.
     */
    public static byte[] calculateCRC(String data) {
        int crc = 0;
        for (int i = 0; i < data.length(); i++) {
            char singleLetter = data.charAt(i);
            crc = calcCRC(crc, singleLetter);
        }
        return hexStringToByteArray(String.format("%04X", crc));
    }

    /**
     * Expects an even number of hex digits.
     */
    private static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Processes one byte of a CRC-16 with reflected polynomial 0xA001, LSB first and starting from
     * 0 (CRC-16/ARC). Only the low 8 bits of data affect the result.
     */
    public static int calcCRC(int crc, int data) {
        for (int i = 0; i < 8; i++) {
            int fb = (data ^ crc) & 0x01;
            crc >>= 0x01;
            if (fb != 0x00) {
                crc ^= 0xA001;
            }
            data >>= 0x01;
        }

        return crc;
    }
}
