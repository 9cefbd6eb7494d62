-- The zone's outside servers as the stand-ins in stubs/ serve them (see README, Stand-ins): the
-- server records that the code looks up in the zone's znwServerList by ServerType (its S3 file store
-- too), the zone's proxy host, the base tenant's email and sign-on domain, the sign-on rows (identity
-- provider, service provider, keys), and a cloud server record for server-cloud.properties. The
-- stand-ins take any credentials and region: those given are only there because the code requires them.

-- S3: the zone's file store (attachments, report outputs, test tenants' files) in its bucket.
SELECT nw_put('cloudauth', 'znwServers', 'ServerName', jsonb_build_object('ServerName', 'attachments',
    'S3Bucket', 'attachments', 'S3Region', 'local', 'AuthenticationKey', 'local', 'AuthenticationSecret', 'local'));
-- It is also the server's application generation stores: AWSGen, where a generated application is
-- put, and ClientBuildS3, holding the client build's scaffold and generator packages
-- (nw-client/CLIENTPATH/: the files the stand-in starts with, stubs/s3/attachments).
UPDATE cloudauth.znwservers SET nwData = nwData || jsonb_build_object('AWSGen', 'attachments', 'ClientBuildS3', 'attachments')
WHERE nwData->>'ServerName' = :'server';
-- MailSES: Amazon SES (mail, domain identities) and the Lambda function that registers a sent
-- email for its delivery notices; the SES region is read from S3Region.
SELECT nw_put('cloudauth', 'znwServers', 'ServerName', jsonb_build_object('ServerName', 'mail',
    'AuthenticationKey', 'local', 'AuthenticationSecret', 'local', 'S3Region', 'local'));
-- SMS: a name holding "plivo" sends through Plivo (its account id has Plivo's form; the sender's
-- number is read from S3Region); SMS2 and SMS3 (a retried code) send through Amazon SNS.
SELECT nw_put('cloudauth', 'znwServers', 'ServerName', jsonb_build_object('ServerName', 'sms-plivo',
    'AuthenticationKey', 'MALOCAL0000000000000', 'AuthenticationSecret', 'local', 'S3Region', '+15550100000'));
SELECT nw_put('cloudauth', 'znwServers', 'ServerName', jsonb_build_object('ServerName', 'sms-sns',
    'AuthenticationKey', 'local', 'AuthenticationSecret', 'local', 'S3Region', 'local'));
-- Translation: AWS Translate.
SELECT nw_put('cloudauth', 'znwServers', 'ServerName', jsonb_build_object('ServerName', 'translation',
    'AuthenticationKey', 'local', 'AuthenticationSecret', 'local', 'S3Region', 'local'));
-- OAUTH: the OAuth client of the linked mail accounts (Gmail): client id and secret, the redirect
-- address (S3Bucket: the zone's /oauth route) and the consent page (ServerPath); the Google
-- stand-in has no consent page, so it is the redirect itself, given the account as its code.
SELECT nw_put('cloudauth', 'znwServers', 'ServerName', jsonb_build_object('ServerName', 'oauth',
    'AuthenticationKey', 'sysaza-local', 'AuthenticationSecret', 'local',
    'S3Bucket', 'http://localhost:8080/oauth?service=gmail',
    'ServerPath', 'http://localhost:8080/oauth?service=gmail'));

-- The zone's entries of these types are replaced; ZoneProxyHost: the zone's address (the OAuth
-- bounce goes to its /oauth, email notices to its /v1/internal/EmailNotification); ClientPath: its
-- client build's folder in the store.
UPDATE cloudauth.znwzones SET nwData = nwData || jsonb_build_object('ZoneProxyHost', 'http://localhost:8080', 'ClientPath', 'local',
    'znwServerList', coalesce((SELECT jsonb_agg(e) FROM jsonb_array_elements(nwData->'znwServerList') e
        WHERE NOT e->>'ServerType' = ANY (ARRAY['S3', 'MailSES', 'SMS', 'SMS2', 'SMS3', 'Translation', 'OAUTH'])), '[]'::jsonb)
    || jsonb_build_array(
        jsonb_build_object('ServerType', 'S3', 'ServerName', 'attachments'),
        jsonb_build_object('ServerType', 'MailSES', 'ServerName', 'mail'),
        jsonb_build_object('ServerType', 'SMS', 'ServerName', 'sms-plivo'),
        jsonb_build_object('ServerType', 'SMS2', 'ServerName', 'sms-sns'),
        jsonb_build_object('ServerType', 'SMS3', 'ServerName', 'sms-sns'),
        jsonb_build_object('ServerType', 'Translation', 'ServerName', 'translation'),
        jsonb_build_object('ServerType', 'OAUTH', 'ServerName', 'oauth')))
WHERE nwData->>'Zone' = :'zone' AND nwTenantStripe = '_base';

-- The base tenant's email domain (email domain management registers only it) and sign-on domain
-- (GET /v1/sso/localhost).
UPDATE cloudauth.znwtenants SET nwData = nwData || jsonb_build_object('TenantEmailDomain', 'localhost',
    'TenantDomain', 'localhost')
WHERE nwData->>'TenantID' = '_base' AND nwTenantStripe = '_base';

-- Sign-on (SAML): the service provider's assertion consumer (the POST /v1/sso route), the base
-- tenant's identity provider (the stand-in net.sysaza.standins.SamlIdentityProvider, with the
-- certificate of its key), and the service provider's key and certificate that sign its requests.
SELECT nw_put('cloudauth', 'SsoServiceProviderMetadata', 'SsoSamlUrl', jsonb_build_object(
    'SsoSamlUrl', 'http://localhost:8080/v1/sso', 'Active', true));
SELECT nw_put('cloudauth', 'SsoIdentityProviderMetadata', 'SsoEntityId', jsonb_build_object(
    'SsoEntityId', 'urn:sysaza:stand-in-idp', 'Active', true, 'SsoSamlUrl', 'urn:sysaza:stand-in-idp:sso',
    'SsoProtocolBinding', 'HTTP-POST', 'SsoSignedRequests', true, 'SsoX509Cert', $cert$-----BEGIN CERTIFICATE-----
MIIDOzCCAiOgAwIBAgIUeu7G+V2WH5pB0uEgTqNGXmgTnLwwDQYJKoZIhvcNAQEL
BQAwLDEqMCgGA1UEAwwhc3lzYXphIHN0YW5kLWluIGlkZW50aXR5IHByb3ZpZGVy
MCAXDTI2MTIxMjE4Mjk0OVoYDzIxMjYxMTE4MTgyOTQ5WjAsMSowKAYDVQQDDCFz
eXNhemEgc3RhbmQtaW4gaWRlbnRpdHkgcHJvdmlkZXIwggEiMA0GCSqGSIb3DQEB
AQUAA4IBDwAwggEKAoIBAQC7YEltBAxyTmBvkpqnm5gkzQLitAkRifP2xta76K4R
OUtx6YQaH4Q2O6oNUL7xJj2YZcEXgB26dPfzkA/oBXFYpzeJCsUmoxMI7GMTIkAV
uUgznvDk2dr4hw+tbf6JKlyYlpkTid3tZBQEBbVDbbKIJDKt6WLxCBd9Xh9HCUMi
Ta+i8BMHyEaPJ1MwJd2+B9eTihHYIduPh4L6G+9hfb+VYfaqz21L2Qa9wArhKi+j
K4ebK+/jfj5ywP30J3pLcnc74++T8wxazuuhUXLvkZD4l1nKmH4E+MGbXdjahXP/
mwfJbLY4WK6G33Fc2eXo2yt5zaXnsWqdmxabd1LAlLGFAgMBAAGjUzBRMB0GA1Ud
DgQWBBT0Xg5Jqi5kIVllp0gcjGWDdjPsDjAfBgNVHSMEGDAWgBT0Xg5Jqi5kIVll
p0gcjGWDdjPsDjAPBgNVHRMBAf8EBTADAQH/MA0GCSqGSIb3DQEBCwUAA4IBAQBW
su0bqsXCJAngKIAdikMSw4adEUCg6xwZJmgrcOGAXZWFy9ReeU2BqQFEB13slpyZ
bM3ByagHPiFZizgdK62bWC5LVPzQdK7EFLExj0EltncUG/P/weSTWOIv0hI/TpWs
OhYqs/QLc2R29uFm+fioQJOJJd0Z6NXPELGoMrsiQ4xpllemnngvwnlWqBerO44q
Byl2bONw4H1gBqP0xskuoBgO0g781HHPRoqkfjz6SvRCl8Nubm2ENZh9c9qqCiTj
w8OBOFwhHdJlXNg8/WuqAQTC15n9q9TNM4GNtQ7DtebAce6xKRBezSBUY239PMpY
5MFYBD2OWZmILLTorh4W
-----END CERTIFICATE-----$cert$));
SELECT nw_put('cloudauth', 'SsoKeys', 'SsoX509Cert', jsonb_build_object('SsoX509Cert', $cert$-----BEGIN CERTIFICATE-----
MIIDJzCCAg+gAwIBAgIUQnBTETdEBbQt0ANLK4Gc68L3q3kwDQYJKoZIhvcNAQEL
BQAwIjEgMB4GA1UEAwwXc3lzYXphIHNlcnZpY2UgcHJvdmlkZXIwIBcNMjYxMjEy
MTgyOTUwWhgPMjEyNjExMTgxODI5NTBaMCIxIDAeBgNVBAMMF3N5c2F6YSBzZXJ2
aWNlIHByb3ZpZGVyMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAhw3E
EMzFP5VGgxzFXliPm4fuNsiEp+iLzwsxYw2msE25jAHGlt2CmdcRRc89jMpTp+2U
OR07YnyCOLYM374a9/6lWpAuGiKviEwr1fu6JBebfk5bZvLPyC7CAtPT4ec3l3T0
r63sBe1xwbZUnuWT9XWNIIhVc9O6UpYOYFUueZzuvr2zaxhuBbQYDzuct0olJnWe
8QV8mdlA6s5k8aePzV9vrwgpjXIKRLxfL09haWesjzTcIbJMEK311WG2MGK+U5qU
XsgCwkXYGMCm0WpYhSGYhGOav2mNJC9XC1GEAyEwy4lKV/ks5HiQnb/G/K5qejds
RNk8E60SmhCWyLX3YQIDAQABo1MwUTAdBgNVHQ4EFgQUejNwJAOfqkUJXc7d5JNe
vMCjG78wHwYDVR0jBBgwFoAUejNwJAOfqkUJXc7d5JNevMCjG78wDwYDVR0TAQH/
BAUwAwEB/zANBgkqhkiG9w0BAQsFAAOCAQEAWfxGUDQZ+/TAChoWgNS9M893bO/9
5/3aoGg4+ZjZkCTrL4qlUXAbmqQiL6peAAjsl0AA90DFaYC50CmOIPAlpkD8Iukc
CMPryKN9n9QqzwqBsa80IJwk464LsGrq5xCNwsxGIoelMhwDSufNMj96M+bjw4MR
rA09Vw+ABrTcCBRt51fUia09Zo57Wfdcw2jH4Aopt/G33bcjrHJlN04Vjis5Bhjx
j5/83PhHycabizwvlaNdIZkngkt1qzPmfuBbNolJLkaNhE7+fTjssnX4LRaVUGw9
gfksanRl6jRBgqQOOFyHimpTIDfLc+98GNkxU2RVlMDkQd4vee/+XGIblg==
-----END CERTIFICATE-----$cert$,
    'SsoPrivateKey', 'MIIEvAIBADANBgkqhkiG9w0BAQEFAASCBKYwggSiAgEAAoIBAQCHDcQQzMU/lUaDHMVeWI+bh+42yISn6IvPCzFjDaawTbmMAcaW3YKZ1xFFzz2MylOn7ZQ5HTtifII4tgzfvhr3/qVakC4aIq+ITCvV+7okF5t+Tltm8s/ILsIC09Ph5zeXdPSvrewF7XHBtlSe5ZP1dY0giFVz07pSlg5gVS55nO6+vbNrGG4FtBgPO5y3SiUmdZ7xBXyZ2UDqzmTxp4/NX2+vCCmNcgpEvF8vT2FpZ6yPNNwhskwQrfXVYbYwYr5TmpReyALCRdgYwKbRaliFIZiEY5q/aY0kL1cLUYQDITDLiUpX+SzkeJCdv8b8rmp6N2xE2TwTrRKaEJbItfdhAgMBAAECggEAHZ4mu/p0XZPaoWFbZWvtnpHKa6hA82Pb2V2eiJcTUcHR6cLv7uEIRb21M4aV/HzYqNDA+1+OSPR+SHqgSycxWea2E6zf92pY7X6q9GQet9CXkLUVdXfVmpSqhp027+lZtzT2flqZktk2Y+GdIDW/44pSl2petyadS4ROBdFYfmHbJw+9n1UZVNM+cdROQCrTJH926awTRNQhTohO/LtOgZD4qXbQ5pHL4eiAnexrU3f5Dvyrbd9qdVAhcA16D9kYu5QPMhmP+JDX8sW1OmukDTwMr506R7gmEN2nZ3KII+pgWBkSkH42yueIYFOlYC+C7wEqbhI333VD3123h1We2wKBgQC82gxIGR9JJ3xP/EtKpRp0VIGJC7Aqvh6VM21UGTThIKuwlzS2Omq5r1AOh70nI+X+WvFQLAODxGfDq9cWJ6uxU/hnJBAVAsa4/5tp5eqyoD/bciKSl9tDEFWLiR+qAxLm/q/PqU/hExJLsHDk+bCfMQrPbsnnlu3sPmOxrhELewKBgQC3EtYd/S9lVIyYs8QQ1fjg2AjGiG+jQopoROIF2JOKdOOn9zH2V0zF0TgnHCGE4NHwoAMhwZF1U5fgWXTtpuzrzZzfbvuKf5mdw8VQAwoL0LwfGHjNbhLwB556FIUOy5mLj9GjnxtN6usBsulqFDenUIvsugxWsVw55TLZtCAz0wKBgG+Ps++nf5bcj5BEr0myTPVpsnf+ApzNYQ2sqqoild1kSmhweoAn9EIq8XUT9Ma5azWeDa3Zwl3F2bJ6wf3hg4im3Tg40pNG55QD05B0dPf+uJpvS0MkGC/+5zod0CnD1RfGXp+jGoAQnx89ZQOvCQqRkxxFC1sXCwgjNwuQk5sfAoGAYOEV7+7AuxXABTr0IZipyIpqMm2W7kVTKxRwq3lNsnJi2srkZKEUHoa1+XRYhJHYZ0a2AZIGoJjpAS81wmGYdLxtLIv1jvgxWZx0+P9yvIfsVWRE4SlD2kOd6KqdMxQpIAKuhLC46UXMsSx1es5SGTd1pINb7jCTRov0meJJPEMCgYATLKmkD5pAvrZJJMEGt5x3AOCj9K66YH3Vjp7+ygsPL37WQAXLlkhGIdlA16PVqpqzgejy71GoEDttrst1BNhk/tnj47VkiPARXVTO+2gmuzm9mfijD+3XORE1Dqqdo2CdOZPRepCJYtQFRC/IDD/xW1nw/zLnetSYNWIxSdwqfQ=='));

-- The cloud server of server-cloud.properties (started with NW_SERVER_ID=cloud): as the server
-- record "local", with the AWS credentials of its instance (for the auto scaling and EC2
-- stand-ins) and auto scaling on (checked every 30 s or more), and the settings of the record
-- "local" (ServerKeyValue: its EncryptionKey, if it has one, for the secrets both servers read);
-- its token signing keys' shared state.
SELECT nw_put('cloudauth', 'znwServers', 'ServerName', jsonb_build_object('ServerName', 'cloud',
    'SystemUser', :'admin', 'AuthenticationServerName', 'cloud', 'DefaultZone', :'zone',
    'ServerPath', 'http://localhost:8080', 'Port', '8080', 'InternalPort', '8080', 'ConnectionPoolSize', 10,
    'ServerInstructions', jsonb_build_array('API', 'AUTH', 'ASYNC'),
    'znwServerZones', jsonb_build_array(jsonb_build_object('Zone', :'zone')),
    'AuthenticationKey', 'local', 'AuthenticationSecret', 'local', 'AutoScalingEnabled', true,
    'AutoScalingCooldownPeriod', 30, 'AWSGen', 'attachments', 'ClientBuildS3', 'attachments')
    || coalesce((SELECT jsonb_build_object('ServerKeyValue', nwData->'ServerKeyValue') FROM cloudauth.znwservers
                 WHERE nwData->>'ServerName' = :'server' AND nwData ? 'ServerKeyValue'), '{}'));
SELECT nw_put('cloudauth', 'znwAuthState', 'ServerIdentifier', jsonb_build_object('ServerIdentifier',
    'cloud', 'AuthId', '0', 'ServerOnly', false));

