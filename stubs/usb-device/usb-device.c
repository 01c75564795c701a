/*
 * Stand-in for the Nexo E&P device, for machines that don't have it plugged in. It is not the
 * device's firmware: it only answers the command protocol as comm/NConn.java and comm/Cmds.java
 * speak it, so that the program can be run and tested without the device.
 *
 * Loaded with LD_PRELOAD under Debian's libusbJava.so (the JNI part of ch.ntb.usb), it replaces
 * the libusb-0.1 calls that comm.USBConn reaches and presents one bus with one device: idVendor
 * 0x3112, idProduct 0x0105, configuration 1, interface 0, bulk endpoints 0x82 (in) and 0x05 (out),
 * 64-byte packets. A read with nothing pending returns -ETIMEDOUT.
 *
 * Its memory is the text file named by the environment variable DEVICE_MEMORY, one key=value a
 * line, read each time the device is opened and written back after every change:
 *   uid=42                    the UID, decimal
 *   version=1.0.3             the firmware version text
 *   ip=, mask=, gateway=      the IP configuration, dotted
 *   licenses=4                the number of licence slots; license.N= the description in slot N
 *   errors=8                  the number of error-log slots; error.N= the entry in slot N
 *   password.music=, password.buffer=, password.conf=
 *   buffer=                   the stored call data
 * A missing file or key reads as zero or empty.
 */
#include <errno.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <usb.h>

/* The codes of comm/Cmds.java; Confirm is this stand-in's own state, the wait for the byte that
 * asks for an error entry's text. */
enum {
	GetFatalError = 0x20, GetMaxFatalErrors = 0x21, ClearFatalErrorLog = 0x22,
	Start = 0x57, GetVersion = 0x58, ResetCPU = 0x60, FactoryReset = 0x70,
	SetMusPasswd = 0x71, SetBufPasswd = 0x72, SetConfPasswd = 0x73,
	FactoryResetMus = 0x80, ClearBuffer = 0x81, SetIPConfig = 0x90, GetIPConfig = 0x91,
	GetMaxLicenses = 0xA0, LicenseDelete = 0xA1, LicenseGetDescr = 0xA2, LicenseAdd = 0xA3,
	GetUID = 0xB0, OK = 0xF0, Err = 0xF1, Confirm = 0x100,
	ErrLicenseNotValid = 11,
};

/* ---- memory ---- */

#define MAX_KEYS 512

static char *keys[MAX_KEYS], *values[MAX_KEYS];
static int nkeys;

static const char *get(const char *key)
{
	for (int i = 0; i < nkeys; i++)
		if (!strcmp(keys[i], key)) return values[i];
	return "";
}

static void set(const char *key, const char *value)
{
	int i = 0;
	while (i < nkeys && strcmp(keys[i], key)) i++;
	if (i == MAX_KEYS) return;
	if (i == nkeys) keys[nkeys++] = strdup(key);
	else free(values[i]);
	values[i] = strdup(value);
}

static void load(void)
{
	const char *path = getenv("DEVICE_MEMORY");
	FILE *f = path ? fopen(path, "r") : NULL;
	char line[4096];

	for (int i = 0; i < nkeys; i++) {
		free(keys[i]);
		free(values[i]);
	}
	nkeys = 0;
	if (!f) return;
	while (fgets(line, sizeof line, f)) {
		char *eq = strchr(line, '=');
		if (!eq) continue;
		*eq = 0;
		eq[1 + strcspn(eq + 1, "\r\n")] = 0;
		set(line, eq + 1);
	}
	fclose(f);
}

static void save(void)
{
	const char *path = getenv("DEVICE_MEMORY");
	FILE *f = path ? fopen(path, "w") : NULL;
	if (!f) return;
	for (int i = 0; i < nkeys; i++) fprintf(f, "%s=%s\n", keys[i], values[i]);
	fclose(f);
}

static const char *slot_key(const char *prefix, int slot)
{
	static char key[32];
	snprintf(key, sizeof key, "%s.%d", prefix, slot);
	return key;
}

/* ---- protocol ---- */

static unsigned char out[16384];		/* replies not read yet */
static int out_len, out_pos;
static unsigned char in[20];			/* payload of the command being taken */
static int state, cmd, need, got, slot;	/* state 0: wants Start, 1: the code, 2: payload */

static void reply(const void *data, int n)
{
	if (out_len + n > (int) sizeof out) return;
	memcpy(out + out_len, data, n);
	out_len += n;
}

static void reply_byte(int b)
{
	unsigned char c = b;
	reply(&c, 1);
}

static void reply_text(const char *text)
{
	reply(text, strlen(text));
}

static void status(int s)
{
	for (int i = 0; i < 4; i++) reply_byte(s >> (8 * i));
}

static void read_address(const char *key, unsigned char *to)
{
	unsigned a[4] = {0, 0, 0, 0};
	sscanf(get(key), "%u.%u.%u.%u", &a[0], &a[1], &a[2], &a[3]);
	for (int i = 0; i < 4; i++) to[i] = a[i];
}

static void write_address(const char *key, const unsigned char *from)
{
	char text[16];
	snprintf(text, sizeof text, "%u.%u.%u.%u", from[0], from[1], from[2], from[3]);
	set(key, text);
}

static const char *password_key(int code)
{
	return code == SetMusPasswd ? "password.music"
		: code == SetBufPasswd ? "password.buffer" : "password.conf";
}

/* The code after Start: answered at once, or acknowledged and then its payload awaited. */
static void command(int code)
{
	unsigned char ipconfig[12];

	state = 0;
	switch (code) {
	case GetUID:
		reply_byte(OK);
		status(strtoul(get("uid"), NULL, 10));
		return;
	case GetVersion:
		reply_byte(OK);
		reply_text(get("version"));
		return;
	case GetIPConfig:
		reply_byte(OK);
		read_address("ip", ipconfig);
		read_address("mask", ipconfig + 4);
		read_address("gateway", ipconfig + 8);
		reply(ipconfig, 12);
		return;
	case GetMaxLicenses:
		reply_byte(OK);
		reply_byte(atoi(get("licenses")));
		return;
	case GetMaxFatalErrors:
		reply_byte(OK);
		reply_byte(atoi(get("errors")));
		return;
	case ClearFatalErrorLog:
		reply_byte(OK);
		for (int i = 0; i < nkeys; i++)
			if (!strncmp(keys[i], "error.", 6)) set(keys[i], "");
		save();
		reply_byte(OK);
		return;
	case ResetCPU:
		reply_byte(OK);
		return;
	case ClearBuffer:
		reply_byte(OK);
		set("buffer", "");
		save();
		return;
	case FactoryResetMus:
		reply_byte(OK);
		set("password.music", "");
		save();
		return;
	case FactoryReset:
		reply_byte(OK);
		set("password.music", "");
		set("password.buffer", "");
		set("password.conf", "");
		set("buffer", "");
		set("ip", "");
		set("mask", "");
		set("gateway", "");
		save();
		return;
	case SetIPConfig: case SetMusPasswd: case SetBufPasswd: case SetConfPasswd:
	case LicenseGetDescr: case LicenseDelete: case LicenseAdd: case GetFatalError:
		reply_byte(OK);
		cmd = code;
		need = code == SetIPConfig ? 12 : code == LicenseAdd ? 4
			: code >= SetMusPasswd && code <= SetConfPasswd ? 20 : 1;
		got = 0;
		state = 2;
		return;
	default:
		reply_byte(Err);
	}
}

/* The payload of cmd is complete in in[]. */
static void payload(void)
{
	char text[21];
	size_t length;

	switch (cmd) {
	case SetIPConfig:
		write_address("ip", in);
		write_address("mask", in + 4);
		write_address("gateway", in + 8);
		save();
		reply_byte(OK);
		break;
	case SetMusPasswd: case SetBufPasswd: case SetConfPasswd:
		memcpy(text, in, 20);
		text[20] = 0;
		set(password_key(cmd), text);
		save();
		reply_byte(OK);
		break;
	case LicenseGetDescr: {
		char descr[40] = {0};
		strncpy(descr, get(slot_key("license", in[0])), sizeof descr);
		reply(descr, sizeof descr);
		break;
	}
	case LicenseDelete:
		set(slot_key("license", in[0]), "");
		save();
		status(0);
		break;
	case LicenseAdd:	/* this stand-in validates nothing and accepts no licence */
		status(ErrLicenseNotValid);
		break;
	case GetFatalError:	/* the length, then the text once confirmed */
		slot = in[0];
		length = strlen(get(slot_key("error", slot)));
		reply_byte(length & 0xFF);
		reply_byte(length >> 8);
		if (length) {
			cmd = Confirm;
			need = 1;
			got = 0;
			state = 2;
		}
		break;
	case Confirm:
		reply_text(get(slot_key("error", slot)));
		break;
	}
}

static void take(int b)
{
	if (state == 0) {
		if (b == Start) state = 1;
		else reply_byte(Err);
	} else if (state == 1) {
		command(b);
	} else {
		in[got++] = b;
		if (got == need) {
			state = 0;
			payload();
		}
	}
}

/* ---- libusb-0.1 ---- */

static struct usb_endpoint_descriptor endpoints[2] = {
	{ .bLength = USB_DT_ENDPOINT_SIZE, .bDescriptorType = USB_DT_ENDPOINT,
	  .bEndpointAddress = 0x82, .bmAttributes = USB_ENDPOINT_TYPE_BULK, .wMaxPacketSize = 64 },
	{ .bLength = USB_DT_ENDPOINT_SIZE, .bDescriptorType = USB_DT_ENDPOINT,
	  .bEndpointAddress = 0x05, .bmAttributes = USB_ENDPOINT_TYPE_BULK, .wMaxPacketSize = 64 },
};
static struct usb_interface_descriptor altsetting = {
	.bLength = USB_DT_INTERFACE_SIZE, .bDescriptorType = USB_DT_INTERFACE,
	.bNumEndpoints = 2, .endpoint = endpoints,
};
static struct usb_interface interface = { .altsetting = &altsetting, .num_altsetting = 1 };
static struct usb_config_descriptor config = {
	.bLength = USB_DT_CONFIG_SIZE, .bDescriptorType = USB_DT_CONFIG,
	.bNumInterfaces = 1, .bConfigurationValue = 1, .interface = &interface,
};
static struct usb_bus bus;
static struct usb_device device = {
	.filename = "001", .bus = &bus, .config = &config, .devnum = 1,
	.descriptor = { .bLength = USB_DT_DEVICE_SIZE, .bDescriptorType = USB_DT_DEVICE,
			.bcdUSB = 0x0200, .bMaxPacketSize0 = 64, .idVendor = 0x3112,
			.idProduct = 0x0105, .bNumConfigurations = 1 },
};
static struct usb_bus bus = { .dirname = "001", .devices = &device, .location = 1 };
static int handle;

void usb_init(void) {}
int usb_find_busses(void) { return 0; }
int usb_find_devices(void) { return 0; }
struct usb_bus *usb_get_busses(void) { return &bus; }

usb_dev_handle *usb_open(struct usb_device *dev)
{
	load();
	state = out_len = out_pos = 0;
	return (usb_dev_handle *) &handle;
}

int usb_close(usb_dev_handle *dev) { return 0; }
int usb_set_configuration(usb_dev_handle *dev, int configuration) { return 0; }
int usb_claim_interface(usb_dev_handle *dev, int interface) { return 0; }
int usb_release_interface(usb_dev_handle *dev, int interface) { return 0; }
int usb_reset(usb_dev_handle *dev) { return 0; }
char *usb_strerror(void) { return "usb-device stand-in: timeout"; }

int usb_bulk_write(usb_dev_handle *dev, int ep, const char *bytes, int size, int timeout)
{
	for (int i = 0; i < size; i++) take((unsigned char) bytes[i]);
	return size;
}

int usb_bulk_read(usb_dev_handle *dev, int ep, char *bytes, int size, int timeout)
{
	int n = out_len - out_pos < size ? out_len - out_pos : size;
	if (n == 0) return -ETIMEDOUT;
	memcpy(bytes, out + out_pos, n);
	out_pos += n;
	if (out_pos == out_len) out_pos = out_len = 0;
	return n;
}
