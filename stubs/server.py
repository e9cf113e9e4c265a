#!/usr/bin/env python3
"""Stand-in for the outside https hosts of the launcher (not the real services): Mojang, the
NeoForge/Forge installers, Adoptium, the Microsoft/Xbox/Minecraft sign-in and the Selsato panel, on
127.0.0.1:443 by Host header. Started by stubs/run. Hashes are those of the bytes served."""
import hashlib, html, io, json, os, re, secrets, shutil, ssl, tarfile, zipfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

STUBS = os.path.dirname(os.path.abspath(__file__))
TARGET = os.path.join(os.path.dirname(STUBS), "target", "stubs")
FILES = {}   # url -> bytes
CODES = {}   # authorization code -> account


def sha(data, algorithm="sha1"):
    return hashlib.new(algorithm, data).hexdigest()


def jar(entries):
    out = io.BytesIO()
    with zipfile.ZipFile(out, "w") as z:
        for name, data in entries.items():
            z.writestr(zipfile.ZipInfo(name, (2024, 1, 1, 0, 0, 0)), data)
    return out.getvalue()


def classes(prefix):  # the compiled stubs/game classes
    root = os.path.join(TARGET, "classes")
    return {os.path.relpath(os.path.join(d, f), root): open(os.path.join(d, f), "rb").read()
            for d, _, names in os.walk(os.path.join(root, prefix)) for f in names}


def put(url, data):
    FILES[url] = data
    return {"url": url, "sha1": sha(data), "size": len(data)}


def library(name, base="https://libraries.minecraft.net/", entries=None, rules=None):
    group, artifact, version, *classifier = name.split(":")
    path = f"{group.replace('.', '/')}/{artifact}/{version}/{'-'.join([artifact, version, *classifier])}.jar"
    lib = {"name": name, "downloads": {"artifact": {"path": path, **put(base + path, jar(entries or {"stub.txt": name}))}}}
    return {**lib, "rules": rules} if rules else lib


# Mojang: manifest, version JSONs, client jar, libraries, asset index and objects.
GAME = ("--username ${auth_player_name} --version ${version_name} --gameDir ${game_directory} --assetsDir ${assets_root}"
        " --assetIndex ${assets_index_name} --uuid ${auth_uuid} --accessToken ${auth_access_token}"
        " --userType ${user_type} --versionType ${version_type}").split()
ARGUMENTS = {"game": GAME + [{"rules": [{"action": "allow", "features": {"is_demo_user": True}}], "value": "--demo"}],
             "jvm": [{"rules": [{"action": "allow", "os": {"name": "osx"}}], "value": ["-XstartOnFirstThread"]},
                     "-Djava.library.path=${natives_directory}", "-cp", "${classpath}"]}
NATIVES = [library(f"org.lwjgl:lwjgl:3.3.3:natives-{os_name.replace('osx', 'macos')}", entries={file: os_name},
                   rules=[{"action": "allow", "os": {"name": os_name}}])
           for os_name, file in {"linux": "liblwjgl.so", "windows": "lwjgl.dll", "osx": "liblwjgl.dylib"}.items()]
objects = {}
for name, data in {"minecraft/lang/fr_fr.json": b'{"menu.play": "Jouer"}', "pack.mcmeta": b'{"pack": {"pack_format": 22}}'}.items():
    put(f"https://resources.download.minecraft.net/{sha(data)[:2]}/{sha(data)}", data)
    objects[name] = {"hash": sha(data), "size": len(data)}
index = json.dumps({"objects": objects}).encode()
client = jar({"META-INF/MANIFEST.MF": b"Manifest-Version: 1.0\r\n\r\n", **classes("net")})
VERSIONS = {}
for vid, java, assets in (("1.21.1", 21, "17"), ("1.20.4", 17, "12")):
    details = json.dumps({
        "id": vid, "type": "release", "mainClass": "net.minecraft.client.main.Main", "arguments": ARGUMENTS,
        "assets": assets, "assetIndex": {"id": assets, **put(f"https://piston-meta.mojang.com/v1/packages/{sha(index)}/{assets}.json", index)},
        "downloads": {"client": put(f"https://piston-data.mojang.com/v1/objects/{sha(client)}/client.jar", client)},
        "javaVersion": {"majorVersion": java}, "libraries": [library("com.mojang:brigadier:1.2.9"), *NATIVES]}).encode()
    VERSIONS[vid] = {"id": vid, "type": "release", **put(f"https://piston-meta.mojang.com/v1/packages/{sha(details)}/{vid}.json", details)}
put("https://piston-meta.mojang.com/mc/game/version_manifest_v2.json",
    json.dumps({"latest": {"release": "1.21.1", "snapshot": "1.21.1"}, "versions": list(VERSIONS.values())}).encode())


def loader(url):
    """Puts in FILES the installer and library of the NeoForge (20.4.x: 1.20.4) or Forge version of url."""
    if m := re.match(r"https://(maven\.neoforged\.net/releases/)net/neoforged/neoforge/((\d+)\.(\d+)\.[^/]+)/", url):
        base, version, mc = m[1], m[2], f"1.{m[3]}" + (f".{m[4]}" if m[4] != "0" else "")
        vid, name, argument = "neoforge-" + version, f"net.neoforged:neoforge:{version}:universal", "--fml.neoForgeVersion"
    elif m := re.match(r"https://(maven\.minecraftforge\.net/)net/minecraftforge/forge/([^/-]+)-([^/]+)/", url):
        base, mc, version = m[1], m[2], m[3]
        vid, name, argument = f"{mc}-forge-{version}", f"net.minecraftforge:forge:{mc}-{version}:universal", "--fml.forgeVersion"
    if m and mc in VERSIONS:
        lib = library(name, "https://" + base)
        spec = {"id": vid, "inheritsFrom": mc, "arguments": {"game": [argument, version], "jvm": []}, "libraries": [lib]}
        FILES[lib["downloads"]["artifact"]["url"].replace("-universal.", "-installer.")] = jar({
            "META-INF/MANIFEST.MF": b"Manifest-Version: 1.0\r\nMain-Class: stub.installer.Installer\r\n\r\n",
            **classes("stub"), "install.txt": f"{mc}\n{vid}\n{json.dumps(spec, indent=1)}".encode()})


def jdk(path):
    """Adoptium's binary for Linux or macOS: a .tar.gz whose bin/java runs this machine's java."""
    m = re.fullmatch(r"/v3/binary/(?:latest/(\d+)/ga|version/\D*(\d+)[^/]*)/(linux|mac)/(x64|aarch64)/jdk/hotspot/normal/eclipse", path)
    if not m:
        return None
    java = os.path.realpath(os.path.join(os.environ["JAVA_HOME"], "bin/java") if "JAVA_HOME" in os.environ else shutil.which("java"))
    script, top = f'#!/bin/sh\nexec "{java}" "$@"\n'.encode(), f"jdk-{m[1] or m[2]}-stub/" + ("Contents/Home/" if m[3] == "mac" else "")
    out = io.BytesIO()
    with tarfile.open(fileobj=out, mode="w:gz") as tar:
        info = tarfile.TarInfo(top + "bin/java")
        info.size, info.mode = len(script), 0o755
        tar.addfile(info, io.BytesIO(script))
    return out.getvalue()


def issue(kind, account):  # the token names its kind and account, so it outlives a restart
    return f"{kind}.{account}.{secrets.token_urlsafe(24)}"


def owner(kind, token):
    parts = (token or "").split(".")
    return parts[1] if len(parts) == 3 and parts[0] == kind and parts[1] else None


def uuid(account):  # also the Xbox user hash
    return hashlib.md5(account.encode()).hexdigest()


def microsoft(path, query, body):
    if path == "/common/discovery/instance":
        host = "login.microsoftonline.com"
        return 200, {"tenant_discovery_endpoint": f"https://{host}/consumers/v2.0/.well-known/openid-configuration",
                     "metadata": [{"preferred_network": host, "preferred_cache": host, "aliases": [host]}]}
    if path.endswith("/oauth2/v2.0/authorize") and re.fullmatch(r"\w{1,16}", query.get("login_hint", "")):
        code = secrets.token_urlsafe(24)  # login_hint: the account the browser stand-in signs in as
        CODES[code] = query["login_hint"]
        # msal4j asks for response_mode=form_post: the browser posts this form to the redirect URI.
        fields = "".join(f'<input type="hidden" name="{k}" value="{html.escape(query.get(k, code))}">' for k in ("code", "state"))
        return 200, f'<form method="post" action="{html.escape(query["redirect_uri"])}">{fields}</form><script>document.forms[0].submit()</script>'
    if path.endswith("/oauth2/v2.0/token"):
        form = {k: v[0] for k, v in parse_qs(body.decode()).items()}
        if not (account := CODES.pop(form.get("code"), None)):
            return 400, {"error": "invalid_grant"}
        return 200, {"token_type": "Bearer", "scope": form.get("scope", ""), "expires_in": 3600, "access_token": issue("ms", account)}
    return 400, {"error": "invalid_request"}


def xbox(path, body, bearer):
    request, account = json.loads(body or b"null"), None
    if path == "/user/authenticate":  # RpsTicket "d=<Microsoft token>"
        ticket = request["Properties"]["RpsTicket"]
        kind, account = "xbl", ticket.startswith("d=") and owner("ms", ticket[2:])
    elif path == "/xsts/authorize":
        kind, account = "xsts", owner("xbl", request["Properties"]["UserTokens"][0])
    elif path == "/authentication/login_with_xbox":
        m = re.fullmatch(r"XBL3\.0 x=([^;]+);(.+)", request["identityToken"])
        if m and (account := owner("xsts", m[2])) and m[1] == uuid(account):
            return 200, {"access_token": issue("mc", account), "token_type": "Bearer", "expires_in": 86400}
        account = None
    elif path == "/minecraft/profile" and (account := owner("mc", bearer)):
        if account == "NoJava":  # this account owns no Minecraft Java profile
            return 404, {"path": path, "error": "NOT_FOUND"}
        return 200, {"id": uuid(account), "name": account}
    if account:
        return 200, {"Token": issue(kind, account), "DisplayClaims": {"xui": [{"uhs": uuid(account)}]}}
    return 401, ""


def panel(method, path, query, body):
    if method == "POST" and re.fullmatch(r"/api/(analytics/event|admin/crash-reports|launcher-auth/[^/]+/authorize)", path):
        print(f"[panel] {path} {body.decode(errors='replace')}", flush=True)
        return 200, {"ok": True}
    file = os.path.join(STUBS, "panel", path.removeprefix("/api/launcher-config/") + ".json")
    if re.fullmatch(r"/api/launcher-config/[\w-]+", path) and os.path.isfile(file):
        config = json.load(open(file, encoding="utf-8"))
        for custom in config.get("customFiles", []):
            data = panel("GET", urlsplit(custom["url"]).path, {}, b"")[1]
            if isinstance(data, bytes):  # a file of stubs/panel/files
                custom["sha256"] = sha(data, "sha256")
        return 200, config
    if path.startswith("/launcher-ui/"):
        return 200, open(os.path.join(STUBS, "panel", "ui.html"), encoding="utf-8").read()
    file = os.path.join(STUBS, "panel", "files", path.removeprefix("/files/"))
    if re.fullmatch(r"/files/[\w.-]+", path) and os.path.isfile(file):
        return 200, open(file, "rb").read()
    if path == "/stub/session" and re.fullmatch(r"\w{1,16}", name := query.get("name", "")):
        return 200, {"accessToken": issue("mc", name), "uuid": uuid(name), "username": name}
    return 404, {"error": "not_found"}


def route(method, host, path, query, body, bearer):
    url = f"https://{host}{path}"
    if host.startswith("maven.") and url not in FILES:
        loader(url)
    if url in FILES:
        return 200, FILES[url]
    if host == "api.adoptium.net" and (data := jdk(path)):
        return 200, data
    if host == "login.microsoftonline.com":
        return microsoft(path, query, body)
    if host.endswith(".xboxlive.com") or host == "api.minecraftservices.com":
        return xbox(path, body, bearer)
    if host == "panel.selsato.fr":
        return panel(method, path, query, body)
    return 404, ""


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def do_GET(self):
        self.answer(b"")

    def do_POST(self):
        self.answer(self.rfile.read(int(self.headers.get("Content-Length") or 0)))

    def answer(self, body):
        host, url = self.headers.get("Host", "").split(":")[0], urlsplit(self.path)
        bearer = self.headers.get("Authorization", "").removeprefix("Bearer ")
        try:
            status, data = route(self.command, host, url.path, {k: v[0] for k, v in parse_qs(url.query).items()}, body, bearer)
        except (LookupError, TypeError, ValueError, AttributeError) as e:
            status, data = 400, {"error": "bad_request", "error_description": repr(e)}
        kind = "application/octet-stream"
        if isinstance(data, dict):
            data, kind = json.dumps(data, ensure_ascii=False).encode(), "application/json"
        elif isinstance(data, str):
            data, kind = data.encode(), "text/html; charset=utf-8"
        print(f"{host} {self.command} {self.path} -> {status}", flush=True)
        self.send_response_only(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", len(data))
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", 443), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(os.path.join(TARGET, "cert.pem"), os.path.join(TARGET, "key.pem"))
    server.socket = context.wrap_socket(server.socket, server_side=True)
    print("stand-in https on 127.0.0.1:443", flush=True)
    server.serve_forever()
